/*
 * Guards prospect partner records: CGC_CPF must be non-empty, must pass CPF or CNPJ validation and
 * must not already belong to another partner in TGFPAR. The check runs before every insert and
 * before any update that changes CGC_CPF. After an insert, the listener adds a TGFPPA row that
 * ties the new CODPARC, with contact 0, to the partner type from the perfil.parceiro.prospect
 * parameter. That same parameter decides which duplicate message is raised.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProspectListener extends PersistenceEventAdapter {

    /**
     * CODPARC is read from the VO after the insert, so the TGFPPA row uses the key the partner was
     * saved with.
     */
    public void afterInsert(PersistenceEvent event) throws Exception {

        DynamicVO vo = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        BigDecimal tipoProspect = (BigDecimal) MGECoreParameter.getParameter("perfil.parceiro.prospect");
        PreparedStatement pstm = jdbc.getPreparedStatement("INSERT INTO TGFPPA (CODPARC,CODCONTATO,CODTIPPARC) VALUES (?,?,?)");
        pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODPARC"));
        pstm.setBigDecimal(2, BigDecimalUtil.valueOf(0L));
        pstm.setBigDecimal(3, tipoProspect);
        pstm.executeUpdate();

    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        checarCnpjCpf(event);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields mod = event.getModifiedFields();
        if (mod.isModifing("CGC_CPF")) {
            checarCnpjCpf(event);
        }
    }

    private void checarCnpjCpf(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        String cpfCnpj = (String) vo.getProperty("CGC_CPF");
        // A blank string is turned into null, so empty and missing values both raise COM_E00386.
        cpfCnpj = StringUtils.getEmptyAsNull(cpfCnpj);

        if (cpfCnpj == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00386",  new PersistenceException("CNPJ/CPF do Prospect deve ser informado"));
        }

        ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
        validador.setNumber(cpfCnpj);
        // 2 = CNPJ, 1 = CPF
        validador.setTypenumber(cpfCnpj.length() > 11 ? 2 : 1);

        if (!validador.isValid()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00387",  new PersistenceException("CNPJ/CPF inválido."));
        }

        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        // Because of the inner join to TGFVEN, a partner whose CODVEND has no TGFVEN row is not
        // found by this search.
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT VEN.APELIDO ,PAR.CODPARC FROM TGFPAR PAR INNER JOIN TGFVEN VEN ON (PAR.CODVEND = VEN.CODVEND ) WHERE PAR.CGC_CPF = ?");
        pstm.setString(1, cpfCnpj);

        ResultSet rset = pstm.executeQuery();
        BigDecimal tipoProspect = (BigDecimal) MGECoreParameter.getParameter("perfil.parceiro.prospect");
        // Only the first matching partner is examined.
        if (rset.next()) {
            String nomeVend = rset.getString(1);
            BigDecimal codParc = rset.getBigDecimal(2);
            // A match on the record's own CODPARC, as on an update that keeps the same partner, is
            // accepted.
            if (!codParc.equals(vo.getProperty("CODPARC"))) {
                pstm = jdbc.getPreparedStatement("SELECT 1 FROM TGFPPA WHERE CODPARC = ? AND CODTIPPARC = ?");
                pstm.setBigDecimal(1, codParc);
                pstm.setBigDecimal(2, tipoProspect);
                rset = pstm.executeQuery();
                // If the other partner already has the prospect type, COM_E00388 names its seller,
                // when one is set, and its code; otherwise COM_E00389 reports only the code.
                if (rset.next()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("Prospect já cadastrado");
                    if (nomeVend != null) {
                        buf.append(" pelo vendedor '" + nomeVend + "'");
                    }
                    buf.append(" com código " + codParc);
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00388",  new PersistenceException(buf.toString()));
                } else {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00389",  new PersistenceException("Parceiro com este CNPJ/CPF já existe com o código "
                            + codParc));
                }

            }
        }

    }

}
