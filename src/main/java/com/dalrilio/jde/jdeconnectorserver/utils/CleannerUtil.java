/*
 * Deletes old files on a schedule. As a TimerTask, each run removes server log files with the
 * jde_atina_server_ prefix, plus every regular file in the JDE log folder, whose last change is
 * older than the configured cleanProcess window. The cutoff instant is computed once in cleanLogs
 * and passed to cleanJDELogs, so both folders are judged against the same moment. cleanTemporal is
 * separate and static: the server calls it once at start-up, before the timer is scheduled, to
 * clear leftover files from the JVM temporary folder.
 */
package com.dalrilio.jde.jdeconnectorserver.utils;

import com.dalrilio.jde.jdeconnectorserver.JDEConnectorServer;
import com.dalrilio.jde.jdeconnectorserver.configuration.ServerConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.TimerTask;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleannerUtil extends TimerTask {

    /**
     * Logs under the JDEConnectorServer logger name, so these messages appear alongside the
     * server's own output.
     */
    private static final Logger logger = LoggerFactory.getLogger(JDEConnectorServer.class);

    private static String LOGS_DIR = "/tmp/jde/JDEConnectorServerLog";
    private static String LOGS_JDE_DIR = "/tmp/jdelog";
    private static String LOGS_PREFIJO = "jde_atina_server_";

    private ServerConfiguration configuracion;

    public CleannerUtil(ServerConfiguration configuracion) {
        this.configuracion = configuracion;
        logger.info("Created CleannerUtil for " + configuracion.getCleanProcess() + " minutes");
    }

    /**
     * Because && binds tighter than ||, each prefix test is paired with isFile, so folders whose
     * names match are left in place; a failed delete is not reported.
     */
    public static void cleanTemporal() throws IOException {
        // Consigue el directorio de archivos temporales
        String tempDir = System.getProperty("java.io.tmpdir");
        logger.info("Cleanning Temporal Folder: " + tempDir);
        // Crea un objeto File para el directorio temporal
        File dir = new File(tempDir);
        // Crea una lista de todos los archivos en el directorio temporal
        File[] archivos = dir.listFiles();
        // Compruebe si el archivo empieza con alguno de los prefijos a eliminar
        for (File archivo : archivos) {
            // Si el archivo es un archivo y comienza con "java", "vo.json", "ws.json" o "wslist.json"
            if (archivo.isFile() && archivo.getName().startsWith("java")
                    || archivo.isFile() && archivo.getName().startsWith("vo.json")
                    || archivo.isFile() && archivo.getName().startsWith("ws.json")
                    || archivo.isFile() && archivo.getName().startsWith("wslist.json")) {

                // Elimina el archivo
                archivo.delete();
            }
        }
        logger.info("Clean Done");
    }

    private void cleanLogs() throws IOException {

        // Define el tiempo máximo
        int minutes = this.configuracion.getCleanProcess();

        final Date nowDate = new Date();
        // The cutoff is now minus cleanProcess minutes: with 60 minutes and a run at 12:00, only
        // files last changed before 11:00 qualify.
        final Date limite = DateUtils.addMinutes(nowDate, minutes * -1);

        FileFilter nameFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The prefix check leaves other files in the log folder untouched, whatever their
                // age.
                if (file.getName().startsWith(LOGS_PREFIJO)) {
                    Date lastModified = new Date(file.lastModified());
                    return lastModified.compareTo(limite) < 0;
                } else {
                    return false;
                }
            }
        };

        File logDir = new File(LOGS_DIR);
        File[] files = logDir.listFiles(nameFilter);
        // listFiles returns null when the folder is missing or cannot be read; the run then goes
        // straight on to the JDE logs.
        if (files != null) {
            // Sorting by modification time makes deletion proceed from oldest to newest.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                file.delete();
                logger.info("CleannerUtil Logs: " + file.getName() + " deleted");
            }
        }

        // Limpia ficheros de log de JDE (jdelog)
        cleanJDELogs(limite);
    }

    /**
     * Unlike cleanLogs, this applies no name filter: any regular file older than the cutoff is
     * removed, subfolders are never deleted, and failed deletes are logged as warnings.
     */
    private void cleanJDELogs(final Date limite) {
        File jdeLogDir = new File(LOGS_JDE_DIR);
        File[] files = jdeLogDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile()) {
                    Date lastModified = new Date(file.lastModified());
                    return lastModified.compareTo(limite) < 0;
                }
                return false;
            }
        });
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                if (file.delete()) {
                    logger.info("CleannerUtil JDE Logs: " + file.getName() + " deleted");
                } else {
                    logger.warn("CleannerUtil JDE Logs: could not delete " + file.getName());
                }
            }
        } else {
            logger.warn("CleannerUtil JDE Logs: directory could not be listed: " + LOGS_JDE_DIR);
        }
    }

    /**
     * Only IOException is caught here; the done message is logged after either outcome.
     */
    @Override
    public void run() {
        logger.info("CleannerUtil Cleaning Logs...");
        try {
            cleanLogs();
        } catch (IOException ex) {
            logger.error("Cleanner Util Error: " + ex.getMessage(), ex);
        }
        logger.info("CleannerUtil Cleaning Done");
    }

}
