package com.dalrilio.jde.jdeconnectorserver.utils;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Almacén en memoria para la password en texto plano de cada sesión.
 *
 * La expiración de cada entrada se controla por dos mecanismos complementarios:
 * 1. TTL absoluto por token: en cuanto llega ese instante, la password deja de
 *    ser utilizable y la entrada puede eliminarse con purgeExpired().
 * 2. TTL por inactividad: se refresca en cada get() mediante lastAccessMillis.
 */
public class CredentialVault {

    private static final Logger logger = LoggerFactory.getLogger(CredentialVault.class);

    private static CredentialVault instance;

    private final ConcurrentHashMap<Integer, Entry> vault = new ConcurrentHashMap<>();

    /**
     * Registro interno asociado a una sesión.
     *
     * Guarda la password en claro y los metadatos necesarios para decidir cuándo
     * una entrada debe considerarse expirada. Se usa final en todos los campos;
     * la excepción es lastAccessMillis, que debe seguir siendo volatile porque se
     * actualiza en get() para el TTL por inactividad.
     */
    private static class Entry {

        /** Password en texto plano. */
        private final String password;

        /** Instante absoluto de caducidad pretendido por el cliente. */
        private final long expirationMillis;

        /** Último instante en el que esta password fue consultada correctamente. */
        private volatile long lastAccessMillis;

        private Entry(String password, Date expiration) {
            this.password = password;
            // A null expiration is stored as 0, which isExpired treats as no absolute TTL.
            this.expirationMillis = expiration != null ? expiration.getTime() : 0L;
            this.lastAccessMillis = System.currentTimeMillis();
        }

        /**
         * Indica si esta entrada ya no debe utilizarse según el TTL absoluto de su
         * token.
         *
         * @param nowMillis instante actual en milisegundos
         * @return true si la entrada ya expiró y debe tratarse como inválida
         */
        private boolean isExpired(long nowMillis) {
            // The entry counts as expired at the exact expiration instant, not only after it.
            return expirationMillis > 0 && nowMillis >= expirationMillis;
        }
    }

    private CredentialVault() {
    }

    public static synchronized CredentialVault getInstance() {
        if (instance == null) {
            instance = new CredentialVault();
        }
        return instance;
    }

    /**
     * Almacena la password de una sesión solo si todavía sigue dentro de su TTL
     * absoluto, para evitar guardar credenciales ya expiradas en el momento del
     * login.
     *
     * @param sessionId sesión JDE asociada a la password
     * @param password password en texto plano a recordar
     * @param expiration caducidad absoluta del token cliente
     */
    public void put(int sessionId, String password, Date expiration) {

        // Session 0 and null or empty passwords are silently not stored, so a later get returns
        // null for them.
        if (sessionId == 0 || password == null || password.isEmpty()) {
            return;
        }

        // A login whose token has already expired stores nothing and leaves any earlier entry for
        // the session untouched.
        if (expiration != null && expiration.getTime() <= System.currentTimeMillis()) {
            logger.warn("CredentialVault: credential not stored because session {} is already expired", sessionId);
            return;
        }

        // Replaces any previous entry for the session, resetting both the expiration and the
        // last-access time.
        vault.put(sessionId, new Entry(password, expiration));
    }

    /**
     * Recupera la password asociada a una sesión comprobando el TTL absoluto del
     * token y actualizando lastAccessMillis cuando la entrada sigue vigente.
     *
     * @param sessionId sesión a consultar
     * @return password en claro o null si no existe o si ya expiró
     */
    public String get(int sessionId) {

        Entry entry = vault.get(sessionId);

        if (entry == null) {
            return null;
        }

        final long nowMillis = System.currentTimeMillis();

        if (entry.isExpired(nowMillis)) {
            // The two-argument remove drops only this exact entry, so a fresh entry put
            // concurrently for the same session is not lost.
            vault.remove(sessionId, entry);
            logger.info("CredentialVault: removed expired credential for session {}", sessionId);
            return null;
        }

        // Refreshes the time used by purgeOlderThan. purgeExpired ignores it.
        entry.lastAccessMillis = nowMillis;
        return entry.password;
    }

    /**
     * Elimina de forma inmediata la entrada asociada a una sesión concreta.
     *
     * @param sessionId sesión a limpiar del vault
     */
    public void remove(int sessionId) {
        vault.remove(sessionId);
    }

    /**
     * Elimina todas las entradas cuyo TTL absoluto ya haya vencido.
     * 
     * Conviene llamarlo desde un proceso periódico de limpieza para compactar el
     * mapa en memoria sin depender exclusivamente de accesos futuros con get().
     */
    public void purgeExpired() {
        final long nowMillis = System.currentTimeMillis();
        int sizeBefore = vault.size();
        // Only the absolute TTL is checked here; inactive entries without expiration stay until
        // removed or purged by inactivity.
        vault.entrySet().removeIf(mapEntry -> {
            Entry entry = mapEntry.getValue();
            return entry.isExpired(nowMillis);
        });

        int purged = sizeBefore - vault.size();
        if (purged > 0) {
            logger.info("CredentialVault: purged {} expired entries. Current size: {}", purged, vault.size());
        }
    }

    /**
     * Variante de limpieza que combina dos criterios de borrado:
     * 1. expiración absoluta del token
     * 2. inactividad mayor a la ventana solicitada
     *
     * @param minutes ventana máxima de inactividad; si es <= 0 solo aplica el TTL
     *                absoluto
     */
    public void purgeOlderThan(long minutes) {
        long nowMillis = System.currentTimeMillis();
        // For example, minutes = 30 removes entries whose last get was more than 1,800,000 ms ago.
        // With minutes <= 0 the limit is unused.
        long inactivityLimitMillis = minutes > 0 ? nowMillis - minutes * 60L * 1000L : 0L;

        int sizeBefore = vault.size();
        vault.entrySet().removeIf(mapEntry -> {
            Entry entry = mapEntry.getValue();
            boolean expiredByToken = entry.isExpired(nowMillis);
            boolean expiredByInactivity = minutes > 0 && entry.lastAccessMillis < inactivityLimitMillis;
            return expiredByToken || expiredByInactivity;
        });

        int purged = sizeBefore - vault.size();
        if (purged > 0) {
            logger.info("CredentialVault: purged {} entries. Inactivity TTL: {} minutes. Current size: {}",
                    purged, minutes, vault.size());
        }
    }
}
