/*
 * Builds an Identita from a map of request headers and serves it through a cglib
 * InvocationHandler. The constructor reads fiscal code, surname and name, each from the first of
 * four header names that has a value. It fills an inner Identita with them, a fixed authentication
 * level of 2 and a creation timestamp. invoke then forwards every call made on the proxy to that
 * inner object.
 */
package it.weltenex;

import it.csi.iride2.policy.entity.Identita;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;

import net.sf.cglib.proxy.InvocationHandler;

import org.apache.log4j.Logger;

public class IdentitaProxy extends Identita implements InvocationHandler, Serializable {
    /**
     * Header name to value map supplied by the caller; with the filter's case-insensitive TreeMap,
     * lookups ignore header case.
     */
    private final Map req;
    /**
     * Milliseconds since the epoch at construction, as a decimal string, copied into the inner
     * Identita.
     */
    private String timestamp = String.valueOf(System.currentTimeMillis());
    /**
     * Target of every forwarded call; the proxy's own inherited Identita fields are not filled by
     * the constructor.
     */
    private final Identita identita;
    protected static final Logger log = Logger.getLogger(IdentitaProxy.class + ".security");

    public IdentitaProxy(final Map<String, String> req) {
        this.req = req;

        log.debug("[IdentitaProxy::doFilter] start");
        log.debug("parametri input:");

        StringBuilder builder = new StringBuilder();
        for (String key : req.keySet()) {
            builder.append(
                    String.format("%s -> %s %s", key, req.get(key), System.getProperty("line.separator")));
        }
        log.debug(builder.toString());
        identita = new Identita();

        // legge il codice fiscale puntato dal marker
        String codiceFiscale = "";
        // The first non-null header wins: with fiscalNumber and shib-fiscalNumber both present,
        // fiscalNumber is used; with none of the four, the code stays the empty string.
        if (req.get(AUTH_ID_MARKER) != null) {
            log.debug(" fiscalcode != null");
            codiceFiscale = req.get(AUTH_ID_MARKER);
        } else if (req.get(AUTH_ID_MARKER_SPID) != null) {
            log.debug("fiscalNumber != null");
            codiceFiscale = req.get(AUTH_ID_MARKER_SPID);
        } else if (req.get(AUTH_ID_MARKER_SPID2) != null) {
            log.debug("shib-fiscalNumber != null");
            codiceFiscale = req.get(AUTH_ID_MARKER_SPID2);
        } else if (req.get(AUTH_ID_MARKER_SPID3) != null) {
            log.debug("urn:oid:fiscalNumber != null");
            codiceFiscale = req.get(AUTH_ID_MARKER_SPID3);
        }
        log.debug("-- codiceFiscale =" + codiceFiscale);

        // legge il cognome puntato dal marker
        String cognome = "";
        // Same precedence for the surname: cognome, familyName, shib-familyName,
        // urn:oid:familyName, defaulting to empty.
        if (req.get(COGNOME_MARKER) != null) {
            log.debug(" cognome != null");
            cognome = req.get(COGNOME_MARKER);
        } else if (req.get(COGNOME_MARKER_SPID) != null) {
            log.debug("familyName != null");
            cognome = req.get(COGNOME_MARKER_SPID);
        } else if (req.get(COGNOME_MARKER_SPID2) != null) {
            log.debug("shib-familyName != null");
            cognome = req.get(COGNOME_MARKER_SPID2);
        } else if (req.get(COGNOME_MARKER_SPID3) != null) {
            log.debug("urn:oid:familyName != null");
            cognome = req.get(COGNOME_MARKER_SPID3);
        }
        log.debug("-- cognome =" + cognome);

        // legge il nome puntato dal marker
        String nome = "";
        // Same precedence for the first name: nome, name, shib-name, urn:oid:name, defaulting to
        // empty.
        if (req.get(NAME_MARKER) != null) {
            log.debug(" nome != null");
            nome = req.get(NAME_MARKER);
        } else if (req.get(NAME_MARKER_SPID) != null) {
            log.debug("name != null");
            nome = req.get(NAME_MARKER_SPID);
        } else if (req.get(NAME_MARKER_SPID2) != null) {
            log.debug("shib-name != null");
            nome = req.get(NAME_MARKER_SPID2);
        } else if (req.get(NAME_MARKER_SPID3) != null) {
            log.debug("urn:oid:name != null");
            nome = req.get(NAME_MARKER_SPID3);
        }
        log.debug("-- nome =" + nome);

        // determina il livello di autenticazione
        int livelloAutenticazione = 2;
        // The level is 2 whichever header supplied the fiscal code, and no provider identifier is
        // set here.
        identita.setCodFiscale(codiceFiscale);
        identita.setCognome(cognome);
        identita.setNome(nome);
        identita.setLivelloAutenticazione(livelloAutenticazione);
        identita.setTimestamp(timestamp);
    }

    public static final String AUTH_ID_MARKER = "fiscalcode";
    public static final String AUTH_ID_MARKER_SPID = "fiscalNumber";
    public static final String AUTH_ID_MARKER_SPID2 = "shib-fiscalNumber";
    public static final String AUTH_ID_MARKER_SPID3 = "urn:oid:fiscalNumber";
    public static final String NAME_MARKER = "nome";
    public static final String NAME_MARKER_SPID = "name";
    public static final String NAME_MARKER_SPID2 = "shib-name";
    public static final String NAME_MARKER_SPID3 = "urn:oid:name";
    public static final String COGNOME_MARKER = "cognome";
    public static final String COGNOME_MARKER_SPID = "familyName";
    public static final String COGNOME_MARKER_SPID2 = "shib-familyName";
    public static final String COGNOME_MARKER_SPID3 = "urn:oid:familyName";

    // delega la chiamata all'identita' costruita dagli header
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Reflectively calls the intercepted method on the inner identita with the original
        // arguments; an exception thrown by that method surfaces wrapped in
        // InvocationTargetException.
        return method.invoke(identita, args);
    }
}
