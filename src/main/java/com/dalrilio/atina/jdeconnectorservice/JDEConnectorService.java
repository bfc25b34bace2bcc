package com.dalrilio.atina.jdeconnectorservice;

/**
 * Categoría de log del conector JDE: PollEvent escribe sus trazas bajo este nombre.
 */
public class JDEConnectorService {
}
