/*
 * Exercises a servlet filter that builds an identity from request headers and stores it in the
 * session under the attribute name given as IRIDE_ID_SESSIONATTR. setUp configures that name and
 * the pages allowed through without headers. Each test sends requests through the shared filter
 * and chain using the filter helper, which resets the chain first. A null chain request afterwards
 * therefore means the filter stopped that request.
 */
package it.csi.shibboleth.shibfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import it.csi.iride2.policy.entity.Identita;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class ShibbolethFilterTest {
    private final ShibbolethFilter filter = new ShibbolethFilter();
    /**
     * Shared by every call in a test, so the filter helper must reset it before each request.
     */
    private final MockFilterChain chain = new MockFilterChain();

    @Before
    public void setUp() throws ServletException {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("IRIDE_ID_SESSIONATTR", "iride2_id");
        // Entries are separated by a comma and a space, and the tests expect both of them,
        // including the one after the space, to pass unchecked.
        config.addInitParameter("NO_CHECK_PAGE", "/index.jsp, /free.jsp");
        filter.init(config);
    }

    /**
     * Headers come as name/value pairs, so an odd count fails on headers[i + 1]; for example ("a",
     * "1", "b") reaches index 3 and throws ArrayIndexOutOfBoundsException.
     */
    private MockHttpServletRequest request(String uri, String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    private Identita filter(MockHttpServletRequest request) throws Exception {
        chain.reset();
        filter.doFilter(request, new MockHttpServletResponse(), chain);
        // getSession() creates a session when none exists, so a null result means the filter
        // stored no identity, not that the session was missing.
        return (Identita) request.getSession().getAttribute("iride2_id");
    }

    @Test
    public void signInPutsTheHeadersIdentityInSession() throws Exception {
        Identita identita = filter(request("/area.jsp",
                "shib-fiscalNumber", "RSSMRA80A01L219X", "name", "Mario", "familyName", "Rossi"));

        assertNotNull(chain.getRequest());
        assertEquals(Identita.class, identita.getClass());
        assertEquals("RSSMRA80A01L219X", identita.getCodFiscale());
        assertEquals("Mario", identita.getNome());
        assertEquals("Rossi", identita.getCognome());
        // A header sign-in is expected to record authentication level 2.
        assertEquals(2, identita.getLivelloAutenticazione());
        assertNotNull(identita.getTimestamp());
    }

    @Test
    public void pageNotListedWithoutHeadersIsRefused() throws Exception {
        // "/index" is a prefix of the listed "/index.jsp" but must still be refused.
        for (String uri : new String[] {"/area.jsp", "/index"}) {
            try {
                filter(request(uri));
                fail("no ServletException for " + uri);
            } catch (ServletException expected) {
                // A null chain request proves the filter threw before passing the request on.
                assertNull(chain.getRequest());
            }
        }
    }

    @Test
    public void listedPageWithoutHeadersPassesWithNoIdentity() throws Exception {
        assertNull(filter(request("/index.jsp")));
        assertNotNull(chain.getRequest());
        assertNull(filter(request("/free.jsp")));
        assertNotNull(chain.getRequest());
    }

    @Test
    public void identityInSessionIsKept() throws Exception {
        Identita kept = new Identita("KEPT", "Anna", "Bianchi", null, "1", 2);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("iride2_id", kept);
        // The headers carry a different fiscal number, and assertSame below checks that the stored
        // identity is neither replaced nor copied.
        MockHttpServletRequest request = request("/area.jsp", "fiscalNumber", "OTHER", "name", "Mario");
        request.setSession(session);

        assertSame(kept, filter(request));
        assertNotNull(chain.getRequest());
    }

    @Test
    public void headersWinInTheirOrderAndMissingNamesAreEmpty() throws Exception {
        // Each row lists one field's header names, from highest to lowest priority.
        String[][] fields = {
            {"fiscalcode", "fiscalNumber", "shib-fiscalNumber", "urn:oid:fiscalNumber"},
            {"nome", "name", "shib-name", "urn:oid:name"},
            {"cognome", "familyName", "shib-familyName", "urn:oid:familyName"}};
        // Pass `first` adds only the names from column `first` onward, so that column should win;
        // for example, first = 2 expects "shib-fiscalNumber".
        for (int first = 0; first < 4; first++) {
            MockHttpServletRequest request = request("/area.jsp");
            for (String[] field : fields) {
                for (int i = first; i < 4; i++) {
                    // Each value equals its header name, so the stored value shows which header
                    // won.
                    request.addHeader(field[i], field[i]);
                }
            }
            Identita identita = filter(request);
            assertEquals(fields[0][first], identita.getCodFiscale());
            assertEquals(fields[1][first], identita.getNome());
            assertEquals(fields[2][first], identita.getCognome());
        }

        // Only the fiscal header is sent, so the missing name and surname are expected as empty
        // strings rather than null.
        Identita identita = filter(request("/area.jsp", "urn:oid:fiscalNumber", "RSSMRA80A01L219X"));
        assertEquals("", identita.getNome());
        assertEquals("", identita.getCognome());

        // MockHttpServletRequest looks up header names ignoring case, so lower-case fiscalnumber
        // and familyname still match.
        identita = filter(request("/area.jsp", "fiscalnumber", "RSSMRA80A01L219X", "familyname", "Rossi"));
        assertEquals("RSSMRA80A01L219X", identita.getCodFiscale());
        assertEquals("Rossi", identita.getCognome());
    }
}
