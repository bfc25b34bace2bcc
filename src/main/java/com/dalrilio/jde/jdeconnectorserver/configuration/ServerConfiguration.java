package com.dalrilio.jde.jdeconnectorserver.configuration;

/**
 * Configuración del servidor, leída una vez al arrancar (ver JDEConnectorServer).
 */
public class ServerConfiguration {

    private final int portServicio;
    /** Minutos de inactividad tras los que se cierra una sesión. */
    private final int sessionExpirationTime;
    /** Minutos entre limpiezas de logs, y antigüedad mínima de los logs borrados. */
    private final int cleanProcess;
    private final boolean kernelRecycling;
    private final boolean kernelRecyclingByUser;
    /** Modo de mocking: SAVE, READ o cualquier otro valor para llamadas normales. */
    private final String mocking;
    private final String jdeServerName;
    private final int jdeServerPort;

    public ServerConfiguration(int portServicio, int sessionExpirationTime, int cleanProcess, boolean kernelRecycling,
            boolean kernelRecyclingByUser, String mocking, String jdeServerName, int jdeServerPort) {
        this.portServicio = portServicio;
        this.sessionExpirationTime = sessionExpirationTime;
        this.cleanProcess = cleanProcess;
        this.kernelRecycling = kernelRecycling;
        this.kernelRecyclingByUser = kernelRecyclingByUser;
        this.mocking = mocking;
        this.jdeServerName = jdeServerName;
        this.jdeServerPort = jdeServerPort;
    }

    public int getPortServicio() {
        return portServicio;
    }

    public int getSessionExpirationTime() {
        return sessionExpirationTime;
    }

    public int getCleanProcess() {
        return cleanProcess;
    }

    public boolean isKernelRecycling() {
        return kernelRecycling;
    }

    public boolean isKernelRecyclingByUser() {
        return kernelRecyclingByUser;
    }

    public String getMocking() {
        return mocking;
    }

    public String getJdeServerName() {
        return jdeServerName;
    }

    public int getJdeServerPort() {
        return jdeServerPort;
    }
}
