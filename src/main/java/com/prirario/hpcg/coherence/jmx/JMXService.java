/*
 * Base for JMX clients that builds an RMI service URL from a host and port and connects through a
 * JMXConnector. getDataFromServer opens a connection, hands its MBeanServerConnection to a
 * MemoryViewer.MBeanProcessor, and closes the connector in a finally block. Every checked I/O and
 * JMX failure is wrapped in JMXRequestException. The open connector is kept in a field that each
 * getConnection call overwrites, and closeConnection closes whichever connector is stored.
 */
package com.prirario.hpcg.coherence.jmx;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public abstract class JMXService
{
    private String server;
    private int port;
    protected JMXConnector connection;

    public JMXService(String server, int port)
    {
        this.server = server;
        this.port = port;
    }

    protected JMXServiceURL getServerUrl() throws MalformedURLException
    {
        final String url = "service:jmx:rmi:///jndi/rmi://" + server + ":" + port + "/jmxrmi";
        return new JMXServiceURL(url);
    }

    protected void closeConnection() throws JMXRequestException {
        // The field stays null until the first getConnection, so closing before any connect does
        // nothing.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                throw new JMXRequestException(e);
            }
        }
    }

    protected MBeanServerConnection getConnection() throws JMXRequestException
    {
        try
        {
            // A null environment map means default connector settings and no credentials.
            connection = JMXConnectorFactory.connect(getServerUrl(), null);
            return connection.getMBeanServerConnection();
        }
        catch (IOException e)
        {
            throw new JMXRequestException(e);
        }
    }

    public void getDataFromServer(MemoryViewer.MBeanProcessor processor) throws JMXRequestException
    {
        // Connection failures and errors inside the processor propagate as JMXRequestException.
        final MBeanServerConnection connection = getConnection();
        try
        {
            // Runtime exceptions from the processor pass through unwrapped, but the finally block
            // still closes the connector.
            processor.process(connection);
        }
        catch (IOException e)
        {
            throw new JMXRequestException(e);
        }
        catch (MalformedObjectNameException e)
        {
            throw new JMXRequestException(e);
        }
        catch (MBeanException e)
        {
            throw new JMXRequestException(e);
        }
        catch (AttributeNotFoundException e)
        {
            throw new JMXRequestException(e);
        }
        catch (InstanceNotFoundException e)
        {
            throw new JMXRequestException(e);
        }
        catch (ReflectionException e)
        {
            throw new JMXRequestException(e);
        }
        finally {
            // If close fails, its JMXRequestException replaces any exception already propagating
            // from the processor.
            closeConnection();
        }
    }
}
