/*
 * Guards servlet requests with an identity kept in the HTTP session under a configurable attribute
 * name. While that attribute is absent, doFilter looks for any of four fiscal-code headers. If
 * none is sent and the request URI is not in the exempt list, it throws a ServletException; an
 * exempt URI passes on with no identity. When a header is present, the headers go through
 * IdentitaProxy, and the resulting values are stored as a plain Identita in the session; init must
 * run first to set both configuration fields.
 */
package it.csi.shibboleth.shibfilter;

import it.weltenex.IdentitaProxy;
import it.csi.iride2.policy.entity.Identita;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import net.sf.cglib.proxy.Enhancer;

import org.apache.log4j.Logger;

/**
 * Funge da controllore per decidere se un certo tentativo di accessoa una jsp e` autorizzato oppure no.
 */
public class ShibbolethFilter implements Filter, Serializable {
    /**
     * Session attribute name under which the Identita is stored and checked; set from the
     * IRIDE_ID_SESSIONATTR init parameter.
     */
    public String irideIdSessionAttr;
    /**
     * Raw list of request URIs exempt from the header check, separated by whitespace, commas or
     * semicolons; set from NO_CHECK_PAGE.
     */
    public String noCheckPage;

    public static final String AUTH_ID_MARKER = "fiscalcode";
    public static final String AUTH_ID_MARKER_SPID = "fiscalNumber";
    public static final String AUTH_ID_MARKER_SPID2 = "shib-fiscalNumber";
    public static final String AUTH_ID_MARKER_SPID3 = "urn:oid:fiscalNumber";
    protected static final Logger log = Logger.getLogger(ShibbolethFilter.class + ".security");

    /**
     * DoFilter.
     * @param request
     *            request
     * @param response
     *            response
     * @param chain
     *            chain
     * @throws IOException
     *             e
     * @throws ServletException
     *             s
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest hreq = (HttpServletRequest) request;
        log.debug("[ShibbolethFilter::doFilter] start");
        // getSession() creates a session if none exists; once the attribute is set, later requests
        // in the same session skip every header check and go straight to the chain.
        if (hreq.getSession().getAttribute(irideIdSessionAttr) == null) {
            // non e' ancora presente in sessione un token di sicurezza iride
            if (getToken(hreq, AUTH_ID_MARKER) == null && getToken(hreq, AUTH_ID_MARKER_SPID) == null
                    && getToken(hreq, AUTH_ID_MARKER_SPID2) == null && getToken(hreq, AUTH_ID_MARKER_SPID3) == null) {
                // non e' presente sull'header un token di sicurezza iride
                if (mustCheckPage(hreq.getRequestURI())) {
                    // E' una pagina fuori dalla home e non e' di servizio
                    // inserisco errore
                    log.error(
                            "[ShibbolethFilter::doFilter] Tentativo di accesso a pagina non home e non di servizio senza token di sicurezza");
                    // A request is stopped here only when it has no session identity, none of the
                    // four marker headers and a URI outside the exempt list.
                    throw new ServletException(
                            "Tentativo di accesso a pagina non home e non di servizio senza token di sicurezza");
                }

            } else {
                // e' presente sull'header un token di sicurezza iride
                try {
                    Enhancer enhancer = new Enhancer();
                    enhancer.setSuperclass(Identita.class);

                    // Case-insensitive keys let IdentitaProxy find a header sent as FISCALCODE
                    // under the name fiscalcode; names differing only in case overwrite each
                    // other, and getHeader keeps just the first value of a repeated header.
                    Map<String, String> serializableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    Enumeration<String> attributes = hreq.getHeaderNames();
                    while (attributes.hasMoreElements()) {
                        String att = attributes.nextElement();
                        log.debug(String.format("Settato da header:%s %s", att, hreq.getHeader(att)));
                        serializableMap.put(att, hreq.getHeader(att));
                    }

                    // Every method called on the generated Identita subclass is routed to
                    // IdentitaProxy.invoke, which forwards it to the Identita built from these
                    // headers.
                    enhancer.setCallback(new IdentitaProxy(serializableMap));
                    // The getter values are copied into a new plain Identita below, so the session
                    // holds an ordinary Identita rather than the generated subclass.
                    Identita i = (Identita) enhancer.create();
                    log.debug("[ShibbolethFilter::doFilter] Inserito in sessione marcatore IRIDE:" + i);

                    // mette in sessione l'oggetto identita'
                    hreq.getSession().setAttribute(irideIdSessionAttr, new Identita(i.getCodFiscale(),
                            i.getNome(), i.getCognome(), i.getIdProvider(), i.getTimestamp(), i.getLivelloAutenticazione()));
                    log.debug("[ShibbolethFilter::doFilter] this.irideIdSessionAttr:" + irideIdSessionAttr);
                    log.debug("[ShibbolethFilter::doFilter] stop");
                } catch (Exception e) {
                    // If building the identity fails, the session attribute stays unset, so the
                    // request still reaches the chain and the next request in the session tries
                    // again.
                    e.printStackTrace();
                    log.error("[ShibbolethFilter::doFilter] " + e.toString(), e);
                }
            }

        }

        chain.doFilter(request, response);
    }

    /**
     * MustCheckPage.
     * @param requestURI
     *            requestURI
     * @return bool
     */
    private boolean mustCheckPage(String requestURI) {
        // Splits on runs of whitespace, commas and semicolons and needs an exact match: with
        // NO_CHECK_PAGE set to "/app/index.jsp, /app/help.jsp", the URI /app/help.jsp returns
        // false while /app/help.jsp/ returns true.
        if (Arrays.asList(noCheckPage.split("[\\s,;]+")).contains(requestURI)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Distruttore.
     */
    public void destroy() {

    }

    /**
     * Inizializazione.
     * @param config
     *            config
     * @throws ServletException
     *             s
     */
    public void init(FilterConfig config) throws ServletException {

        log.debug("[ShibbolethFilter::doFilter] init");
        log.debug(String.format("setIrideIdSessionAttr: %s", config.getInitParameter("IRIDE_ID_SESSIONATTR")));
        log.debug(String.format("setNoCheckPage: %s", config.getInitParameter("NO_CHECK_PAGE")));
        this.setIrideIdSessionAttr(config.getInitParameter("IRIDE_ID_SESSIONATTR"));
        this.setNoCheckPage(config.getInitParameter("NO_CHECK_PAGE"));

    }

    /**
     * Legge dall'header il valore del marker indicato.
     *
     * @param httpreq
     *            httpreq
     * @param idMarker
     *            idMarker
     *
     * @return String
     */
    public String getToken(HttpServletRequest httpreq, String idMarker) {

        log.debug("idMarker = " + idMarker);
        // Returns null when the header is absent, which doFilter uses to decide whether any marker
        // was sent.
        String marker = httpreq.getHeader(idMarker);
        log.debug(String.format("getToken %s", marker));

        return marker;
    }

    /**
     * Restituisce il token senza modifiche.
     *
     * @param token
     *            t
     *
     * @return String
     */
    private String normalizeToken(String token) {

        return token;
    }

    public String getIrideIdSessionAttr() {
        return irideIdSessionAttr;
    }

    public void setIrideIdSessionAttr(String irideIdSessionAttr) {
        this.irideIdSessionAttr = irideIdSessionAttr;
    }

    public String getNoCheckPage() {
        return noCheckPage;
    }

    public void setNoCheckPage(String noCheckPage) {
        this.noCheckPage = noCheckPage;
    }

}
