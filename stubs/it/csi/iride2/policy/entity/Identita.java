// Stand-in for IRIDE2's entity it.csi.iride2.policy.entity.Identita (CSI's library, served by no registry here):
// only the members that ShibbolethFilter and IdentitaProxy call.
package it.csi.iride2.policy.entity;

import java.io.Serializable;

public class Identita implements Serializable {
    private String codFiscale;
    private String nome;
    private String cognome;
    private String idProvider;
    private String timestamp;
    private int livelloAutenticazione;

    public Identita() {
    }

    public Identita(String codFiscale, String nome, String cognome, String idProvider, String timestamp,
            int livelloAutenticazione) {
        this.codFiscale = codFiscale;
        this.nome = nome;
        this.cognome = cognome;
        this.idProvider = idProvider;
        this.timestamp = timestamp;
        this.livelloAutenticazione = livelloAutenticazione;
    }

    public String getCodFiscale() {
        return codFiscale;
    }

    public void setCodFiscale(String codFiscale) {
        this.codFiscale = codFiscale;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getIdProvider() {
        return idProvider;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getLivelloAutenticazione() {
        return livelloAutenticazione;
    }

    public void setLivelloAutenticazione(int livelloAutenticazione) {
        this.livelloAutenticazione = livelloAutenticazione;
    }
}
