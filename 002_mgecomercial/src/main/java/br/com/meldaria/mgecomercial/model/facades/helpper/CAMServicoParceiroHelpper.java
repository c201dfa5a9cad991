/*
 * Static helpers that fill partner records and their delivery complement from a loosely typed map,
 * and check a partner before a negotiation. Street, neighbourhood and city names become codes
 * through find-or-create lookups that ignore case and accents, so filling a record may insert rows
 * as a side effect. The validation path loads the partner, counts its sales with direct SQL on
 * TGFCAB and collects overdue-debt warnings into ValidationMessages. The two SQL methods open and
 * close their own JDBC session.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.eventos.EventoAtraso;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidationMessages;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CAMServicoParceiroHelpper {
    
    /**
     * Copies the map into the VO, turning empty strings into null through getEmptyAsNull. CODVEND
     * and RAMAL are cast straight to BigDecimal, so the map must hold BigDecimal (or null) under
     * those keys or a ClassCastException is thrown. DTCAD is set to the current time on every
     * call.
     */
    @SuppressWarnings("rawtypes")
    public static void setDadosParceiro(ParceiroVO parceiroVO, Map data) throws Exception {
        parceiroVO.setNOMEPARC(StringUtils.getEmptyAsNull((String)data.get("NOMEPARC")));
        parceiroVO.setRAZAOSOCIAL(StringUtils.getEmptyAsNull((String)data.get("RAZAOSOCIAL")));
        parceiroVO.setCGC_CPF(StringUtils.getEmptyAsNull((String)data.get("CGC_CPF")));
        parceiroVO.setIDENTINSCESTAD(StringUtils.getEmptyAsNull((String)data.get("IDENTINSCESTAD")));
        parceiroVO.setCODVEND((BigDecimal)data.get("CODVEND"));
        parceiroVO.setTELEFONE(StringUtils.getEmptyAsNull((String)data.get("TELEFONE")));
        parceiroVO.setRAMAL((BigDecimal)data.get("RAMAL"));
        parceiroVO.setCOMPLEMENTO(StringUtils.getEmptyAsNull((String)data.get("COMPLEMENTO")));
        parceiroVO.setNUMEND(StringUtils.getEmptyAsNull((String)data.get("NUMEND")));
        parceiroVO.setDTCAD(new Timestamp(System.currentTimeMillis()));
        parceiroVO.setTIPPESSOA(StringUtils.getEmptyAsNull((String)data.get("TIPPESSOA")));
        
        // The city lookup runs on every call, and buscarIncluirCidade throws COM_E00611 when
        // NOMECID is missing or empty, so a city name is required here even though UF may be
        // absent.
        String nomeCid = StringUtils.getEmptyAsNull((String)data.get("NOMECID"));
        String uf = StringUtils.getEmptyAsNull((String)data.get("UF"));
        parceiroVO.setCODCID(buscarIncluirCidade(nomeCid, uf));
        
        String nomeEnd = StringUtils.getEmptyAsNull((String)data.get("NOMEEND"));
        String tipoEnd = StringUtils.getEmptyAsNull((String)data.get("TIPO"));
        
        // The street is resolved only when both name and type are present; otherwise CODEND keeps
        // whatever value the VO already held.
        if ((nomeEnd != null) && (tipoEnd != null)) {
            parceiroVO.setCODEND(buscarIncluirEndereco(nomeEnd, tipoEnd));
        }
        
        String nomeBairro = StringUtils.getEmptyAsNull((String)data.get("NOMEBAI"));
        
        if (nomeBairro != null) {
            parceiroVO.setCODBAI(buscarIncluirBairro(nomeBairro));
        }
    }
    
    /**
     * Returns the whole days between today and the partner's latest order or sale date (TIPMOV P
     * or V), leaving out nuNota so a note being edited does not count itself. For example, a last
     * DTNEG three days ago gives 3. With no matching notes, MAX yields NULL, so a row still comes
     * back and the result is null.
     */
    public static BigDecimal getTempoInativo(BigDecimal codParc, BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        
        if ((codParc == null) || (codParc.intValue() == 0)) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00608", new IllegalArgumentException("Código do parceiro deve ser informado."));
        }
        
        // A null note becomes zero so that the NUNOTA <> ? filter always binds a value; comparing
        // against NULL would match no rows at all.
        if (nuNota == null) {
            nuNota = BigDecimalUtil.ZERO_VALUE;
        }
        
        StringBuffer buf = new StringBuffer("SELECT TRUNC(SYSDATE) - TRUNC(MAX(DTNEG)) AS DIASSEMVENDA ");
        buf.append("FROM TGFCAB ");
        buf.append("WHERE CODPARC = ? AND TIPMOV IN ('P', 'V') AND NUNOTA <> ?");
        
        jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbcWrapper.openSession();
        
        try {
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, codParc);
            ps.setBigDecimal(2, nuNota);
            ResultSet rs = ps.executeQuery();
            
            if (rs.next()) {
                return rs.getBigDecimal("DIASSEMVENDA");
            }
            
            return null;
        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }
    
    /**
     * Updates the ComplementoParc row keyed by codParc, or creates it when the lookup or update
     * fails.
     */
    @SuppressWarnings("rawtypes")
    public static void complementoParceiro(BigDecimal codParc, Map dados) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        
        try {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("ComplementoParc", codParc);
            DynamicVO complParc = (DynamicVO)entity.getValueObject();
            setDadosComplementoParc(complParc, codParc, dados);
            entity.setValueObject(complParc);
        } catch (Exception e) {
            DynamicVO complParc = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ComplementoParc");
            setDadosComplementoParc(complParc, codParc, dados);
            dwfEntityFacade.createEntity("ComplementoParc", complParc);
        }
    }
    
    /**
     * Throws for a missing or zero code, an unknown partner (through carregarParceiroVO) or ATIVO
     * equal to "N". Otherwise it returns warnings: one when the partner has no order or sale notes
     * yet, plus those from verificarAtrasoParceiro.
     */
    public static ValidationMessages validarParceiro(BigDecimal codParc) throws Exception {
        ValidationMessages mensagens = new ValidationMessages();
        if ((codParc == null) || (codParc.intValue() == 0)) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00609",
                    new IllegalArgumentException("Código do parceiro deve ser informado para validar parceiro."));
        }
        
        ParceiroVO parcVO = carregarParceiroVO(codParc);
        
        if ("N".equals(parcVO.getATIVO())) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "COM_E00610", new IllegalStateException("Parceiro inativo."));
        }
        
        if (getQtdVendasParceiro(codParc).intValue() == 0) {
            mensagens.add(ValidationMessages.WARNING, "Primeira negociação registrada no Banco de dados.");
        }
        
        mensagens.add(verificarAtrasoParceiro(codParc));
        
        return mensagens;
    }
    
    public static ValidationMessages verificarAtrasoParceiro(BigDecimal codParc) throws Exception {
        // The parameter must hold a Boolean. When it is true and the partner's head-office code is
        // not zero, the debt check runs on the head-office partner instead. In that mode
        // CODPARCMATRIZ is expected to be non-null, because intValue is called on it.
        boolean atrasoPorMatriz = ((Boolean)MGECoreParameter.getParameter("com.atraso.por.matriz")).booleanValue();
        ParceiroVO parcVO = carregarParceiroVO(codParc);
        
        if ((atrasoPorMatriz) && (parcVO.getCODPARCMATRIZ().intValue() != 0)) {
            parcVO = carregarParceiroVO(parcVO.getCODPARCMATRIZ());
        }
        
        EventoAtraso evento = new EventoAtraso(BigDecimalUtil.ZERO_VALUE);
        @SuppressWarnings("rawtypes")
        Map atraso = evento.getAtrasoParceiro(parcVO);
        ValidationMessages mensagens = new ValidationMessages();
        
        // A warning is added only when DEBITO is present and positive. DTVENC is formatted as
        // dd/MM/yyyy, and the amount is grouped with up to two decimals using the default locale's
        // symbols. For example, 1234.5 shows as 1,234.5 under English symbols and as 1.234,5 under
        // Brazilian ones.
        if ((atraso.get("DEBITO") != null) && (((BigDecimal)atraso.get("DEBITO")).doubleValue() > 0.0D)) {
            SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
            DecimalFormat frmVlr = new DecimalFormat("###,###,###.##");
            mensagens.add(ValidationMessages.WARNING,
                    "Cliente em atraso desde o dia " + fmtData.format(atraso.get("DTVENC")) + ".Total atrasado: " +
                            frmVlr.format(atraso.get("DEBITO")));
        }
        
        return mensagens;
    }
    
    /**
     * CODPARC is always set. Number, complement and CEP are written even when null, which clears
     * earlier values. Street, neighbourhood and city codes are written only when their names are
     * given, so an existing code survives a blank input. Unlike setDadosParceiro, the city here
     * needs both name and UF.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void setDadosComplementoParc(DynamicVO complParc, BigDecimal codParc, Map dados) throws Exception {
        String tipoEnd = StringUtils.getEmptyAsNull((String)dados.get("TIPOENTREGA"));
        String nomeEnd = StringUtils.getEmptyAsNull((String)dados.get("NOMEENDENTREGA"));
        
        String numEnd = StringUtils.getEmptyAsNull((String)dados.get("NUMENTREGA"));
        String complemento = StringUtils.getEmptyAsNull((String)dados.get("COMPLENTREGA"));
        String nomeBairro = StringUtils.getEmptyAsNull((String)dados.get("NOMEBAIENTREGA"));
        String nomeCidade = StringUtils.getEmptyAsNull((String)dados.get("NOMECIDENTREGA"));
        String uf = StringUtils.getEmptyAsNull((String)dados.get("UFENTREGA"));
        String cep = StringUtils.getEmptyAsNull((String)dados.get("CEPENTREGA"));
        
        complParc.setProperty("CODPARC", codParc);
        
        if ((nomeEnd != null) && (tipoEnd != null)) {
            complParc.setProperty("CODENDENTREGA", buscarIncluirEndereco(nomeEnd, tipoEnd));
        }
        
        complParc.setProperty("NUMENTREGA", numEnd);
        complParc.setProperty("COMPLENTREGA", complemento);
        
        if (nomeBairro != null) {
            complParc.setProperty("CODBAIENTREGA", buscarIncluirBairro(nomeBairro));
        }
        
        if ((nomeCidade != null) && (uf != null)) {
            complParc.setProperty("CODCIDENTREGA", buscarIncluirCidade(nomeCidade, uf));
        }
        
        complParc.setProperty("CEPENTREGA", cep);
    }
    
    /**
     * Counts the partner's order and sale notes. COUNT returns a row even when nothing matches, so
     * the zero fallback applies only if the driver returns no row.
     */
    private static BigDecimal getQtdVendasParceiro(BigDecimal codParc) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            StringBuffer buf = new StringBuffer("SELECT COUNT(1) AS VEZES ");
            buf.append("FROM TGFCAB CAB ");
            buf.append("WHERE CAB.CODPARC = ? ");
            buf.append("AND CAB.TIPMOV IN ('P', 'V') ");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, codParc);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getBigDecimal("VEZES");
            return BigDecimalUtil.ZERO_VALUE;
        } finally {
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }
    
    /**
     * Find-or-create: both sides are uppercased and accented vowels and Ç are mapped to plain
     * letters, so "São João" matches a stored "SAO JOAO". When several rows match, the first one
     * the finder returns is used. When none match, a Bairro is created with the current time and
     * its CODBAI is returned.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static BigDecimal buscarIncluirBairro(String nomeBairro) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Bairro",
                "TRANSLATE(UPPER(this.NOMEBAI),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC') = TRANSLATE(UPPER(?),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC')",
                new Object[] { nomeBairro });
        Collection bairros = dwfEntityFacade.findByDynamicFinder(finder);
        DynamicVO bairro = null;
        
        if (bairros.isEmpty()) {
            bairro = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
            bairro.setProperty("NOMEBAI", nomeBairro);
            bairro.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            bairro = (DynamicVO)dwfEntityFacade.createEntity("Bairro", bairro).getValueObject();
        } else {
            bairro = (DynamicVO)((PersistentLocalEntity)bairros.iterator().next()).getValueObject();
        }
        
        return (BigDecimal)bairro.getProperty("CODBAI");
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static BigDecimal buscarIncluirCidade(String nomeCid, String uf) throws Exception {
        EntityVO cidade = null;
        
        if (nomeCid == null) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "COM_E00611", new IllegalStateException("O nome da cidade é obrigatório!"));
        }
        
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Cidade",
                "TRANSLATE(UPPER(this.NOMECID),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC') = TRANSLATE(UPPER(?),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC')",
                new Object[] { nomeCid });
        // Copied into an ArrayList so the state filter below can remove entries without changing
        // the collection the finder returned.
        Collection cidades = new ArrayList(dwfEntityFacade.findByDynamicFinder(finder));
        
        // When a state is given, only cities of that state are kept.
        if (uf != null) {
            for (Iterator it = cidades.iterator(); it.hasNext();) {
                DynamicVO estadoCid = (DynamicVO)((DynamicVO)((PersistentLocalEntity)it.next()).getValueObject()).getProperty("Estado");
                // Only the given uf is trimmed; the stored UF is compared as it is, ignoring case.
                // Cities with no Estado are dropped.
                if ((estadoCid == null) || !uf.trim().equalsIgnoreCase((String)estadoCid.getProperty("UF"))) {
                    it.remove();
                }
            }
        }
        
        // When no city survives the filter, it is created and linked to a state. The state is
        // found with the same accent-insensitive comparison, or created with the UF as both code
        // and description.
        if (cidades.isEmpty()) {
            cidade = dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
            ((DynamicVO)cidade).setProperty("NOMECID", nomeCid);
            FinderWrapper finderUF = new FinderWrapper("UnidadeFederativa",
                    "TRANSLATE(UPPER(this.UF),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC') = TRANSLATE(UPPER(?),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC')",
                    new Object[] { uf });
            Collection estados = dwfEntityFacade.findByDynamicFinder(finderUF);
            
            if (estados.isEmpty()) {
                EntityVO estado = dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
                ((DynamicVO)estado).setProperty("UF", uf);
                ((DynamicVO)estado).setProperty("DESCRICAO", uf);
                estado = dwfEntityFacade.createEntity("UnidadeFederativa", estado).getValueObject();
                ((DynamicVO)cidade).setProperty("Estado", estado);
            } else {
                EntityVO estado = ((PersistentLocalEntity)estados.iterator().next()).getValueObject();
                ((DynamicVO)cidade).setProperty("Estado", estado);
            }
            
            cidade = dwfEntityFacade.createEntity("Cidade", cidade).getValueObject();
        } else {
            cidade = ((PersistentLocalEntity)cidades.iterator().next()).getValueObject();
        }
        
        return (BigDecimal)((DynamicVO)cidade).getProperty("CODCID");
    }
    
    /**
     * Streets are matched by name only. The type is stored only when a new row is created, so an
     * existing street of a different type is reused as it is, and the first match wins.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static BigDecimal buscarIncluirEndereco(String nomeEnd, String tipo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finder = new FinderWrapper("Endereco",
                "TRANSLATE(UPPER(this.NOMEEND),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC') = TRANSLATE(UPPER(?),'ÁÉÍÓÚÃÕÂÊÎÔÛÀÈÌÒÙÇ', 'AEIOUAOAEIOUAEIOUC')",
                new Object[] { nomeEnd });
        Collection enderecos = dwfEntityFacade.findByDynamicFinder(finder);
        DynamicVO endereco = null;
        
        if (enderecos.isEmpty()) {
            endereco = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
            endereco.setProperty("NOMEEND", nomeEnd);
            endereco.setProperty("TIPO", tipo);
            endereco.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
            endereco = (DynamicVO)dwfEntityFacade.createEntity("Endereco", endereco).getValueObject();
        } else {
            endereco = (DynamicVO)((PersistentLocalEntity)enderecos.iterator().next()).getValueObject();
        }
        return (BigDecimal)endereco.getProperty("CODEND");
    }
    
    /**
     * A FinderException is swallowed so that a missing partner, like a null result, surfaces as
     * the registered COM_E00612 IllegalArgumentException. The row is returned as a ParceiroVO view
     * over its DynamicVO.
     */
    private static ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception {
        PersistentLocalEntity entity = null;
        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            entity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
        } catch (FinderException e) {
        }
        
        if (entity == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00612", new IllegalArgumentException("Parceiro não encontrado."));
        }
        
        return (ParceiroVO)((DynamicVO)entity.getValueObject()).wrapInterface(ParceiroVO.class);
    }
}
