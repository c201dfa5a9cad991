/*
 * Serves the XML requests of the load-formation screen, where delivery notes are grouped into load
 * orders, freight is calculated and load sequences are set. Each public method opens a
 * JapeSession, reads its input from the request body of the ServiceContext, and works through the
 * DWF entity facade, native SQL or a helper such as CalculoFrete or FormacaoCargaHelper. It
 * appends its answer to the response body and closes the session in finally. Methods that write
 * data route failures through throwsMGEExceptionRollingBack, which needs the SessionContext stored
 * by setSessionContext. Read-only methods just rethrow. The private checks isOrdemCargaFechada and
 * isDtNegAnteriorOrdemCarga are shared by the validation and confirmation requests.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgecomercial.model.facades.helpper.FormacaoCargaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoFrete;
import br.com.meldaria.modelcore.comercial.CalculoFreteCidade;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * A session bean whose only instance state is the container's SessionContext, so nothing from one
 * request carries into the next.
 */
public class FormacaoCargaSPBean
implements SessionBean {
    /**
     * Same prefix that the load and save configuration methods prepend to resourceID as a literal;
     * both sides must build identical keys, or a saved layout can't be read back.
     */
    private static final String ID_CONFIG_CONSULTA_FORMACAO_CARGA = "formacaoCarga:";
    /**
     * Read only by throwsMGEExceptionRollingBack, which marks the container transaction
     * rollback-only before rethrowing.
     */
    private SessionContext sessionContext;

    /**
     * Checks each incoming note in document order and answers with a notasValidadas element. Each
     * note that passes is echoed as a nota child carrying the resolved company, load order and
     * grid index. Processing stops at the first note that fails a check, and the failure is
     * reported as an attribute of notasValidadas. Notes accepted before that point stay in the
     * answer.
     */
    public void avaliaNotasFormacaoCarga(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List notas = notasElement.getChildren();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element notasValidadas = new Element("notasValidadas");
            Iterator ite = notas.iterator();
            while (ite.hasNext()) {
                Element nota = (Element)ite.next();
                // The note's company is mapped through getEmpresaOC to the company that owns load
                // orders, and every later lookup in this iteration uses the mapped code.
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(nota, "CODEMP"), dwfEntityFacade);
                BigDecimal indexDataSet = XMLUtils.getAttributeAsBigDecimal(nota, "index");
                // A missing ORDEMCARGA becomes zero, meaning "no load order", and zero skips the
                // existence lookup below.
                BigDecimal ordemCarga = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(nota, "ORDEMCARGA"));
                Timestamp dtNeg = XMLUtils.getRequiredAttributeAsTimestamp(nota, "DTNEG");
                if (ordemCarga.compareTo(BigDecimal.ZERO) != 0) {
                    try {
                        // The lookup only proves existence; the value object is discarded, and
                        // only FinderException matters.
                        dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                    } catch (FinderException e) {
                        // A missing order ends the whole request right away: the element is
                        // appended here and the method returns, so notes later in the list are
                        // never checked. The finally block still closes the session.
                        notasValidadas.setAttribute("OCNaoCadastrada", "Ordem de Carga: " + ordemCarga + ", Empresa: " + codEmp + " n\u00e3o encontrada.");
                        serviceCtx.getBodyElement().addContent(notasValidadas);
                        return;
                    }
                }
                // break rather than return, so the element built so far is still appended after
                // the loop. Example: with three notes where the second has an earlier negotiation
                // date, the answer holds the first note plus dtNegAnterioOC="true".
                if (this.isDtNegAnteriorOrdemCarga(dtNeg, codEmp, ordemCarga)) {
                    notasValidadas.setAttribute("dtNegAnterioOC", "true");
                    break;
                }
                // With ordemCarga zero this is always false, because isOrdemCargaFechada requires
                // a positive order number.
                if (this.isOrdemCargaFechada(codEmp, ordemCarga, dwfEntityFacade)) {
                    notasValidadas.setAttribute("temOrdemCargaFechada", "true");
                    break;
                }
                Element notaRetorno = new Element("nota");
                notaRetorno.setAttribute("CODEMP", codEmp.toString());
                notaRetorno.setAttribute("ORDEMCARGA", ordemCarga.toString());
                // index is optional here; when present it lets the client match the answer back to
                // its own row.
                if (indexDataSet != null) {
                    notaRetorno.setAttribute("index", indexDataSet.toString());
                }
                notasValidadas.addContent(notaRetorno);
            }
            serviceCtx.getBodyElement().addContent(notasValidadas);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the current user's CONTACESSO, with null turned into an empty string, together with
     * the user code. Both come from the authenticated user, not from the request.
     */
    public void buscaContAcesso(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO usuVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});
            Element acesso = new Element("acesso");
            acesso.setAttribute("CONTACESSO", StringUtils.getNullAsEmpty(usuVO.asString("CONTACESSO")));
            acesso.setAttribute("CODUSU", AuthenticationInfo.getCurrent().getUserID().toString());
            serviceCtx.getBodyElement().addContent(acesso);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * For each ordemCarga row with a positive number, it loads the order and reports the order's
     * DTPREVSAIDA as the row's new DTPREVENT. A row is reported only when the order has a date and
     * the client's date differs from it. Rows left out of the answer need no change.
     */
    public void buscaDataOC(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element ordensCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordensCarga");
            List ordensCarga = ordensCargaElement.getChildren("ordemCarga");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element notasRetorno = new Element("notas");
            Iterator ite = ordensCarga.iterator();
            while (ite.hasNext()) {
                Element ordemCargaElement = (Element)ite.next();
                BigDecimal ordemCarga = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA"));
                // Missing, zero and negative numbers are all skipped; intValue also truncates, so
                // 0.7 counts as zero.
                if (ordemCarga.intValue() <= 0) continue;
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
                // Unlike avaliaNotasFormacaoCarga, a missing order here raises FinderException,
                // which reaches the outer catch and fails the whole request.
                DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                Timestamp dtPrevEnt = XMLUtils.getAttributeAsTimestamp(ordemCargaElement, "DTPREVENT");
                // Example: the client sends no DTPREVENT and the order has an exit date, so the
                // row is reported. If the client date equals the order date to the millisecond,
                // the row is skipped.
                if (ordemCargaVO.asTimestamp("DTPREVSAIDA") == null || dtPrevEnt != null && dtPrevEnt.getTime() == ordemCargaVO.asTimestamp("DTPREVSAIDA").getTime()) continue;
                // index is required only for rows that are actually reported, since skipped rows
                // never reach this line.
                BigDecimal index = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "index");
                Element nota = new Element("nota");
                // A new formatter per row; the text uses day/month/year with 24-hour time.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                nota.setAttribute("index", index.toString());
                nota.setAttribute("DTPREVENT", sdf.format(ordemCargaVO.asTimestamp("DTPREVSAIDA")));
                notasRetorno.addContent(nota);
            }
            serviceCtx.getBodyElement().addContent(notasRetorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Asks CalculoFrete which origin/destination pairs still lack a registered distance for one
     * company and load order, and returns each pair with codes, names and TIPDIST. It never
     * writes.
     */
    public void buscaDistanciasACadastrar(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element freteElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "frete");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(freteElement, "codEmp"), dwfEntityFacade);
            // An absent load order is passed on as zero.
            BigDecimal ordemCarga = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(freteElement, "ordemCarga"));
            String tipMov = XMLUtils.getAttributeAsString(freteElement, "tipMov");
            // Null or empty tipMov is normalised to "" before it reaches the calculator, as in
            // calculaFrete.
            tipMov = StringUtils.getEmptyAsNull(tipMov) == null ? "" : tipMov;
            CalculoFrete calculoFrete = new CalculoFrete(jdbc, AuthenticationInfo.getCurrent().getUserID());
            Collection<CalculoFrete.InfoCadastroDistancia> distancias = calculoFrete.buscarDistanciasACadastrar(codEmp, ordemCarga, tipMov);
            Element distanciasElement = new Element("distancias");
            for (CalculoFrete.InfoCadastroDistancia distancia : distancias) {
                Element distanciaElement = new Element("distancia");
                // Null codes are sent as "0" so every attribute has a numeric value; the name
                // attributes are copied as they are.
                distanciaElement.setAttribute("CODPARCORIG", BigDecimalUtil.getValueOrZero(distancia.getCodParcOrig()).toString());
                distanciaElement.setAttribute("CODPARCDEST", BigDecimalUtil.getValueOrZero(distancia.getCodParcDest()).toString());
                distanciaElement.setAttribute("CODCIDORIG", BigDecimalUtil.getValueOrZero(distancia.getCodCidOrig()).toString());
                distanciaElement.setAttribute("CODCIDDEST", BigDecimalUtil.getValueOrZero(distancia.getCodCidDest()).toString());
                distanciaElement.setAttribute("NOMEPARCORIG", distancia.getNomeParcOrig());
                distanciaElement.setAttribute("NOMEPARCDEST", distancia.getNomeParcDest());
                distanciaElement.setAttribute("NOMECIDORIG", distancia.getNomeCidOrig());
                distanciaElement.setAttribute("NOMECIDDEST", distancia.getNomeCidDest());
                distanciaElement.setAttribute("TIPDIST", distancia.getTipDist());
                distanciasElement.addContent(distanciaElement);
            }
            serviceCtx.getBodyElement().addContent(distanciasElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the grid content for the screen. The request is turned into a ConfiguracaoOrdemCarga,
     * the helper gets that configuration and produces the element that is appended to the
     * response. The JDBC session is closed before the JapeSession.
     */
    public void buscaNotasFormacaoCarga(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            FormacaoCargaHelper.ConfiguracaoOrdemCarga cfg = FormacaoCargaHelper.buildConfigurationFromRequest(serviceCtx.getRequestBody());
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            FormacaoCargaHelper formacaoCargaHelper = new FormacaoCargaHelper(jdbc);
            formacaoCargaHelper.setConfiguracaoOrdemCarga(cfg);
            serviceCtx.getBodyElement().addContent(formacaoCargaHelper.buildOrdemCargaGridProvider());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns PESOMAX and M3MAX of one load order. Both are zero when no order with that company
     * and number has SITUACAO 'A'.
     */
    public void buscaPesoMaximoOC(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element ordemCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA");
            // A dynamic finder is used instead of a primary-key lookup, so a missing or non-'A'
            // order gives an empty collection instead of an exception.
            Collection ordensCarga = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.SITUACAO = 'A' and this.CODEMP = ? and this.ORDEMCARGA = ?", new Object[]{codEmp, ordemCarga}));
            BigDecimal pesoMax = BigDecimal.ZERO;
            BigDecimal m3Max = BigDecimal.ZERO;
            if (!ordensCarga.isEmpty()) {
                DynamicVO ocVO = (DynamicVO)ordensCarga.iterator().next();
                pesoMax = ocVO.asBigDecimal("PESOMAX");
                m3Max = ocVO.asBigDecimal("M3MAX");
            }
            Element ordemCargaRetorno = new Element("ordemCarga");
            XMLUtils.setAttibuteValue(ordemCargaRetorno, "PESOMAX", pesoMax);
            XMLUtils.setAttibuteValue(ordemCargaRetorno, "M3MAX", m3Max);
            serviceCtx.getBodyElement().addContent(ordemCargaRetorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the freight calculation type of a load order as TIPCALCFRETE, or "0" when the order
     * does not exist.
     */
    public void buscaTipoCalculoFrete(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element ordemCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA");
            try {
                DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                serviceCtx.getBodyElement().addContent(new Element("ordemCarga").setAttribute("TIPCALCFRETE", ordemCargaVO.asBigDecimal("TIPCALCFRETE").toString()));
            } catch (FinderException e) {
                serviceCtx.getBodyElement().addContent(new Element("ordemCarga").setAttribute("TIPCALCFRETE", "0"));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Works like buscaDataOC, but compares carrier and vehicle. A row is reported with the order's
     * CODPARCTRANSP and CODVEICULO whenever either value sent by the client differs from the
     * stored one.
     */
    public void buscaTransportadoraOC(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element ordensCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordensCarga");
            List ordensCarga = ordensCargaElement.getChildren("ordemCarga");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element notasRetorno = new Element("notas");
            Iterator ite = ordensCarga.iterator();
            while (ite.hasNext()) {
                Element ordemCargaElement = (Element)ite.next();
                BigDecimal ordemCarga = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA"));
                if (ordemCarga.intValue() <= 0) continue;
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
                DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
                // Missing carrier or vehicle attributes count as zero before the comparison.
                BigDecimal codParcTransp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "CODPARCTRANSP"));
                BigDecimal codVeiculo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "CODVEICULO"));
                // Both values must match for the row to be skipped. Example: the client sends
                // carrier 10 and vehicle 0, the order has 10 and 5, so the row is reported with 10
                // and 5.
                if (codParcTransp.intValue() == ordemCargaVO.asInt("CODPARCTRANSP") && codVeiculo.intValue() == ordemCargaVO.asInt("CODVEICULO")) continue;
                BigDecimal index = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "index");
                Element nota = new Element("nota");
                nota.setAttribute("index", index.toString());
                // Null columns on the order are sent as "0".
                nota.setAttribute("CODPARCTRANSP", ordemCargaVO.asBigDecimalOrZero("CODPARCTRANSP").toString());
                nota.setAttribute("CODVEICULO", ordemCargaVO.asBigDecimalOrZero("CODVEICULO").toString());
                notasRetorno.addContent(nota);
            }
            serviceCtx.getBodyElement().addContent(notasRetorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the OBSERVACAO text of one note header looked up by NUNOTA. Null or empty text is
     * replaced by a fixed "no observation" message, so the attribute is never blank.
     */
    public void buscarObservacao(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota"), "NUNOTA");
            DynamicVO notaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
            String observacao = StringUtils.getEmptyAsNull(notaVO.asString("OBSERVACAO")) == null ? "Sem observa\u00e7\u00e3o." : notaVO.asString("OBSERVACAO");
            serviceCtx.getBodyElement().addContent(new Element("nota").setAttribute("OBSERVACAO", observacao));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Proposes the next formula code: the highest CODFORM among TSIFOR rows with TIPFORM 'F', plus
     * one. Example: a highest code of 41 gives "42".
     */
    public void buscarMaxCodFormula(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        EntityFacade dwfFacade = null;
        BigDecimal ultCodForm = null;
        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session is opened explicitly here and released by the inner finally as soon as
            // the query is done, before the response is built.
            jdbc.openSession();
            try {
                NativeSql queTGFCPL = new NativeSql(jdbc);
                queTGFCPL.appendSql("SELECT  MAX(CODFORM) AS ULTIMO FROM  TSIFOR WHERE  TIPFORM ='F' ");
                ResultSet rsetCpl = queTGFCPL.executeQuery();
                // An aggregate without GROUP BY returns one row even when nothing matches, with
                // ULTIMO null in that case, which becomes "1" below.
                if (rsetCpl.next()) {
                    ultCodForm = rsetCpl.getBigDecimal("ULTIMO");
                }
            }
            finally {
                JdbcWrapper.closeSession(jdbc);
            }
            serviceCtx.getBodyElement().addContent(new Element("formula").setAttribute("ULTCODFORM", ultCodForm == null ? "1" : String.valueOf(ultCodForm.add(BigDecimal.ONE))));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return;
        } finally {
            // Covers failures that happen before the inner try is reached.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Recalculates freight for each frete element in request order, passing the historico flag
     * through to CalculoFrete. All elements share one transaction. A failure on any element marks
     * it rollback-only, so freight already calculated for earlier elements is undone too.
     */
    public void calculaFrete(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            Element fretesElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "fretes");
            List fretes = fretesElement.getChildren("frete");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            CalculoFrete calculoFrete = new CalculoFrete(jdbc, AuthenticationInfo.getCurrent().getUserID());
            Iterator ite = fretes.iterator();
            while (ite.hasNext()) {
                Element freteElement = (Element)ite.next();
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(freteElement, "codEmp"), dwfEntityFacade);
                BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(freteElement, "ordemCarga");
                String tipMov = XMLUtils.getAttributeAsString(freteElement, "tipMov");
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text gives false, but the attribute must be present.
                boolean historico = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(freteElement, "historico"));
                tipMov = StringUtils.getEmptyAsNull(tipMov) == null ? "" : tipMov;
                calculoFrete.calcularFrete(codEmp, ordemCarga, tipMov, historico);
            }
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Recalculates freight for several load orders with an apportionment mode that applies to the
     * whole request. The mode is chosen by comparing tipoRateio with exact, case-sensitive
     * strings. Failures roll back every order.
     */
    public void calculaFreteFormula(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            Element ordensCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordensCarga");
            String tipMov = XMLUtils.getRequiredAttributeAsString(ordensCargaElement, "tipMov");
            String tipoRateio = XMLUtils.getRequiredAttributeAsString(ordensCargaElement, "tipoRateio");
            List ordensCarga = ordensCargaElement.getChildren("ordemCarga");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            CalculoFrete calculoFrete = new CalculoFrete(jdbc, AuthenticationInfo.getCurrent().getUserID());
            Iterator ite = ordensCarga.iterator();
            while (ite.hasNext()) {
                Element ordemCargaElement = (Element)ite.next();
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp"), dwfEntityFacade);
                BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ordemCarga");
                // "peso" selects PESO and "valor" selects VALOR_TOTAL; any other value, including
                // "Peso", falls through to GANHO_LOGISTICO.
                if ("peso".equals(tipoRateio)) {
                    calculoFrete.calcularFrete(codEmp, ordemCarga, CalculoFrete.TipoRateio.PESO, tipMov);
                    continue;
                }
                if ("valor".equals(tipoRateio)) {
                    calculoFrete.calcularFrete(codEmp, ordemCarga, CalculoFrete.TipoRateio.VALOR_TOTAL, tipMov);
                    continue;
                }
                calculoFrete.calcularFrete(codEmp, ordemCarga, CalculoFrete.TipoRateio.GANHO_LOGISTICO, tipMov);
            }
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Like calculaFreteFormula, but every order is calculated against one route (codRota) with a
     * historico flag. Only two modes exist here: "peso" selects PESO, and anything else selects
     * VALOR_TOTAL.
     */
    public void calculaFreteRota(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            Element ordensCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordensCarga");
            BigDecimal codRota = XMLUtils.getRequiredAttributeAsBigDecimal(ordensCargaElement, "codRota");
            String tipMov = XMLUtils.getRequiredAttributeAsString(ordensCargaElement, "tipMov");
            String tipoRateio = XMLUtils.getRequiredAttributeAsString(ordensCargaElement, "tipoRateio");
            boolean historico = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(ordensCargaElement, "historico"));
            List ordensCarga = ordensCargaElement.getChildren("ordemCarga");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            CalculoFrete calculoFrete = new CalculoFrete(jdbc, AuthenticationInfo.getCurrent().getUserID());
            Iterator ite = ordensCarga.iterator();
            while (ite.hasNext()) {
                Element ordemCargaElement = (Element)ite.next();
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp"), dwfEntityFacade);
                BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ordemCarga");
                if ("peso".equals(tipoRateio)) {
                    calculoFrete.calcularFrete(codEmp, ordemCarga, codRota, CalculoFrete.TipoRateio.PESO, tipMov, historico);
                    continue;
                }
                calculoFrete.calcularFrete(codEmp, ordemCarga, codRota, CalculoFrete.TipoRateio.VALOR_TOTAL, tipMov, historico);
            }
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Computes a load sequence for the selected notes. queSeq.sql is loaded, its ${PARCEIRO} and
     * {CAB.NUNOTA} placeholders are filled, and an ORDER BY is appended. Each returned row is
     * numbered 10, 20, 30 and so on in result order and mapped back to the client's grid index
     * through NUNOTA. Nothing is written; the client applies the numbers.
     */
    public void calculaSequenciaCarga(ServiceContext serviceCtx) throws MGEModelException {
        Map<BigDecimal, Integer> indexPorNota;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List notas = notasElement.getChildren("nota");
            // An empty selection is rejected before any SQL is built.
            if (notas.isEmpty()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00050", new Exception("Pelo menos uma nota deve ser selecionada para atualizar a sequ\u00ef\u00bf\u00bdncia de carga."));
            }
            NativeSql queSeq = new NativeSql(jdbc);
            queSeq.loadSql(FormacaoCargaSPBean.class, "queSeq.sql");
            indexPorNota = new HashMap<BigDecimal, Integer>();
            boolean usaParceiroDestinatario = XMLUtils.getAttributeAsBoolean(notasElement, "usaParceiroDestinatario");
            // The placeholder becomes either the recipient partner column or the partner column,
            // so the same SQL can group by whichever partner the client chose.
            if (usaParceiroDestinatario) {
                StringUtils.replaceString("${PARCEIRO}", "CAB.CODPARCDEST", queSeq.getSqlBuf(), true);
            } else {
                StringUtils.replaceString("${PARCEIRO}", "CAB.CODPARC", queSeq.getSqlBuf(), true);
            }
            // One note uses an equality filter, several use an IN list. Example: notes 101, 102
            // and 103 give " AND CAB.NUNOTA in (101,102,103) ". Only values that parsed as
            // BigDecimal reach the SQL text.
            if (notas.size() == 1) {
                Element notaElement = (Element)notas.iterator().next();
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
                StringUtils.replaceString("{CAB.NUNOTA}", " AND CAB.NUNOTA = " + nuNota, queSeq.getSqlBuf(), true);
                // index must be an integer string; anything else makes Integer.valueOf throw and
                // aborts the request. A repeated nuNota keeps the last index given.
                indexPorNota.put(nuNota, Integer.valueOf(XMLUtils.getRequiredAttributeAsString(notaElement, "index")));
            } else {
                String nuNotas = "";
                Iterator ite = notas.iterator();
                while (ite.hasNext()) {
                    Element notaElement = (Element)ite.next();
                    BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
                    nuNotas = nuNotas + nuNota.toString();
                    if (ite.hasNext()) {
                        nuNotas = nuNotas + ",";
                    }
                    indexPorNota.put(nuNota, Integer.valueOf(XMLUtils.getRequiredAttributeAsString(notaElement, "index")));
                }
                StringUtils.replaceString("{CAB.NUNOTA}", " AND CAB.NUNOTA in (" + nuNotas + ") ", queSeq.getSqlBuf(), true);
            }
            String orderBy = XMLUtils.getAttributeAsString(notasElement, "orderBy");
            // With no orderBy the clause starts directly with the positional keys. A client value
            // must end with a comma: for example "CAB.DTNEG," gives "ORDER BY CAB.DTNEG, 2, 3, 4,
            // 5, 6".
            orderBy = orderBy == null ? "" : orderBy;
            // a ordenação vem da requisição e é concatenada ao SQL: aceita apenas colunas, vírgulas e espaços
            if (!orderBy.matches("[\\w\\s.,]*")) {
                throw new Exception("Ordena\u00e7\u00e3o inv\u00e1lida.");
            }
            // The parameter only rotates the positional keys: with it set, columns 2 and 3 lead;
            // without it, columns 4 to 6 lead and 2 and 3 come last.
            boolean paramSequenciaPorCidade = (Boolean)MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade");
            if (paramSequenciaPorCidade) {
                queSeq.appendSql(" ORDER BY " + orderBy + " 2, 3, 4, 5, 6 ");
            } else {
                queSeq.appendSql(" ORDER BY " + orderBy + " 4, 5, 6, 2, 3 ");
            }
            Element notasRetorno = new Element("notas");
            ResultSet rset = queSeq.executeQuery();
            int registros = 0;
            while (rset.next()) {
                // Incremented before use, so the first row gets 10 and each following row 10 more.
                registros += 10;
                Element notaRetorno = new Element("nota");
                BigDecimal nuNota = rset.getBigDecimal("NUNOTA");
                XMLUtils.setAttibuteValue(notaRetorno, "seqCarga", String.valueOf(registros));
                // Every row is a note from the filter built above, so its NUNOTA has an entry in
                // the map.
                XMLUtils.setAttibuteValue(notaRetorno, "index", indexPorNota.get(nuNota));
                notasRetorno.addContent(notaRetorno);
            }
            serviceCtx.getBodyElement().addContent(notasRetorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads the current user's saved screen configuration under "formacaoCarga:" plus resourceID.
     * When nothing is stored, the response gets no content.
     */
    public void carregarConfiguracaoFormacaoCarga(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "criterio");
            String resourceID = XMLUtils.getRequiredAttributeAsString(config, "resourceID");
            Element configuracao = ConfigUtils.getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(), "formacaoCarga:" + resourceID);
            if (configuracao != null) {
                serviceCtx.getBodyElement().addContent(configuracao);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves the grid edits for a list of notes, one entity at a time, in a single transaction. For
     * each note it validates carrier and load-order changes, takes QTDVOL from the count of that
     * note's TGWREV rows, applies the XML to the value object and writes it only if a tracked
     * field changed. It also records the new load order under the order-owning company. After the
     * loop it can check every touched order for weight or volume excess. Any exception marks the
     * transaction rollback-only, so no note is saved.
     */
    public void confirmaAlteracoesNotasOC(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo)serviceCtx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
            Boolean paramBloqueiaOCAcimaLimite = (Boolean)MGECoreParameter.getParameter("com.rotina.bloquear.excesso.carga");
            boolean valParcTranspOcFC = MGECoreParameter.getParameterAsBoolean("com.valida.parc.transp.ordemcarga.formcarga");
            List lista = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas").getChildren();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The WMS cache is registered with this facade and JDBC wrapper before any note is
            // handled, and the finally block always unregisters it, so it never outlives the
            // request.
            WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
            WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
            HashMap<BigDecimal, Set<BigDecimal>> ocPorEmpresa = new HashMap<BigDecimal, Set<BigDecimal>>();
            Iterator ite = lista.iterator();
            while (ite.hasNext()) {
                Element notaElement = (Element)ite.next();
                // The primary key is read from the note element itself, so each element must carry
                // its key fields.
                EntityPrimaryKey key = dao.getPrimaryKeyFromXMLElement(notaElement);
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey(dao.getEntityName(), key);
                DynamicVO notaVO = (DynamicVO)entity.getValueObject();
                // The old order comes from the stored row, null counting as zero; the new one
                // comes from the ORDEMCARGA child sent by the client.
                BigDecimal oldOC = notaVO.asBigDecimalOrZero("ORDEMCARGA");
                BigDecimal newOC = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(notaElement, "ORDEMCARGA"));
                BigDecimal codparcTransp = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(notaElement, "CODPARCTRANSP"));
                // This is the volume count the client sent, not the stored one.
                BigDecimal oldQtdVol = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(notaElement, "QTDVOL"));
                BigDecimal newQtdVol = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(" COUNT(*) ", " TGWREV ", " NUNOTA = ? ", new Object[]{notaVO.asBigDecimalOrZero("NUNOTA")}));
                // Only when the parameter is on and a carrier is given: the partner's
                // TRANSPORTADORA flag must be "S", or the whole save fails.
                if (valParcTranspOcFC && codparcTransp.intValue() > 0) {
                    String transportadora = NativeSql.getString("TRANSPORTADORA", "TGFPAR", "CODPARC = ?", codparcTransp);
                    if (!"S".equals(transportadora)) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00793", new Exception("O parceiro " + codparcTransp + " n\u00e3o \u00e9 uma transportadora e n\u00e3o pode ser usado aqui."));
                    }
                }
                // A positive row count that differs from the client's value replaces the QTDVOL
                // text in the element, so the update below stores the count. Example: the client
                // sends 3 and five rows exist, so QTDVOL becomes 5. A count of zero leaves the
                // client value.
                if (newQtdVol.intValue() > 0 && oldQtdVol.intValue() != newQtdVol.intValue()) {
                    Element qtdVol = notaElement.getChild("QTDVOL");
                    XMLUtils.setText(qtdVol, newQtdVol);
                }
                // Validation runs only when the order number changes. The closed check uses the
                // old order, so a note can't be moved out of a closed order. Moving into a closed
                // order is not checked here.
                if (oldOC.intValue() != newOC.intValue()) {
                    WmsHelper.validaAlteracaoOC(notaVO);
                    BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(notaVO.asBigDecimal("CODEMP"), dwfEntityFacade);
                    if (this.isOrdemCargaFechada(codEmp, oldOC, dwfEntityFacade)) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00051", new Exception("OC Fechada n\u00e3o permite altera\u00e7\u00e3o."));
                    }
                }
                // The clone keeps the stored values so the change detection below can compare
                // before and after.
                DynamicVO oldVO = notaVO.buildClone();
                ValueObjectManager.getSingleton().updateValueObject(notaVO, notaElement, dao);
                // Null-aware comparison: the date changed when both are set with different
                // milliseconds or when exactly one of them is null.
                boolean alterouDtPrevent = oldVO.asTimestamp("DTPREVENT") != null && notaVO.asTimestamp("DTPREVENT") != null && oldVO.asTimestamp("DTPREVENT").getTime() != notaVO.asTimestamp("DTPREVENT").getTime() || oldVO.asTimestamp("DTPREVENT") == null && notaVO.asTimestamp("DTPREVENT") != null || oldVO.asTimestamp("DTPREVENT") != null && notaVO.asTimestamp("DTPREVENT") == null;
                boolean alterouDtEntSai = oldVO.asTimestamp("DTENTSAI") != null && notaVO.asTimestamp("DTENTSAI") != null && oldVO.asTimestamp("DTENTSAI").getTime() != notaVO.asTimestamp("DTENTSAI").getTime() || oldVO.asTimestamp("DTENTSAI") == null && notaVO.asTimestamp("DTENTSAI") != null || oldVO.asTimestamp("DTENTSAI") != null && notaVO.asTimestamp("DTENTSAI") == null;
                // The entity is written only if one of these listed fields differs. Other fields
                // changed by the XML are persisted only when at least one listed field also
                // changed.
                if (oldVO.asLong("NUNOTA") != notaVO.asLong("NUNOTA") || oldVO.asLong("ORDEMCARGA") != notaVO.asLong("ORDEMCARGA") || oldVO.asLong("CODPARCTRANSP") != notaVO.asLong("CODPARCTRANSP") || oldVO.asLong("CODVEICULO") != notaVO.asLong("CODVEICULO") || oldVO.asLong("SEQCARGA") != notaVO.asLong("SEQCARGA") || alterouDtPrevent || alterouDtEntSai || !StringUtils.getNullAsEmpty(oldVO.asString("VOLUME")).equals(StringUtils.getNullAsEmpty(notaVO.asString("VOLUME"))) || oldVO.asLong("QTDVOL") != notaVO.asLong("QTDVOL") || oldVO.asDouble("M3") != notaVO.asDouble("M3")) {
                    entity.setValueObject((EntityVO)notaVO);
                }
                // The set per company means each touched order is checked for excess only once,
                // even when many notes move into it; a new order of zero is collected as well.
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(notaVO.asBigDecimal("CODEMP"), dwfEntityFacade);
                Set ocs = ocPorEmpresa.get(codEmp);
                if (ocs == null) {
                    ocs = new HashSet();
                    ocPorEmpresa.put(codEmp, ocs);
                }
                ocs.add(newOC);
                CACHelper helper = new CACHelper();
                // Runs after this note has already been updated, so a failure here rolls back this
                // note and every earlier one.
                helper.validaParceiroSefazSuframa(notaVO);
            }
            // The excess check runs after the loop, so each order is judged once with all of this
            // request's edits applied.
            if (paramBloqueiaOCAcimaLimite.booleanValue()) {
                boolean hasErros;
                NativeSql sql = new NativeSql(jdbc);
                sql.loadSql(this.getClass(), "queExcessoCarga.sql");
                StringBuffer buf = new StringBuffer();
                buf.append(" Ordens de carga com problemas nos limites de peso ou M3:").append("\n");
                hasErros = false;
                ite = ocPorEmpresa.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry entry = (Map.Entry)ite.next();
                    // One statement is reused: the company parameter is set per map entry and the
                    // order parameter per set member.
                    sql.setNamedParameter("CODEMP", entry.getKey());
                    Iterator ite2 = ((Set)entry.getValue()).iterator();
                    while (ite2.hasNext()) {
                        BigDecimal ordemCarga = (BigDecimal)ite2.next();
                        sql.setNamedParameter("ORDEMCARGA", ordemCarga);
                        ResultSet rset = sql.executeQuery();
                        // Any row returned counts as an error, even if neither of the two
                        // comparisons below adds a detail line.
                        if (rset.next()) {
                            hasErros = true;
                            buf.append("\n\t- A Ordem de carga ").append(ordemCarga).append(" da empresa ").append(entry.getKey()).append(":");
                            BigDecimal pesoEntregar = rset.getBigDecimal("PESOENTREGAR");
                            BigDecimal pesoMax = rset.getBigDecimal("PESOMAX");
                            BigDecimal m3Entregar = rset.getBigDecimal("M3ENTREGAR");
                            BigDecimal m3Max = rset.getBigDecimal("M3MAX");
                            // Comparisons use double and skip a measure when either value is null.
                            // Example: 1200 to deliver against a limit of 1000 adds the weight
                            // line.
                            if (pesoEntregar != null && pesoMax != null && pesoEntregar.doubleValue() > pesoMax.doubleValue()) {
                                buf.append("\n\tTem o Peso atual = ").append(pesoEntregar).append(", Peso limite = ").append(pesoMax);
                            }
                            if (m3Entregar != null && m3Max != null && m3Entregar.doubleValue() > m3Max.doubleValue()) {
                                buf.append("\n\tM3 acima do limite: M3 atual = ").append(m3Entregar).append(", M3 limite = ").append(m3Max);
                            }
                        }
                        // Closed on every pass because the statement is executed again for the
                        // next order.
                        rset.close();
                    }
                }
                if (hasErros) {
                    // All offending orders are reported in one message, and this exception rolls
                    // back every note saved above.
                    throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00052", new Exception(buf.toString()));
                }
            }
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            WmsHelper.CacheCenter.unregistry();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Computes PESO minus PESOAENTREGAR in float arithmetic and throws when the result exceeds the
     * order's PESOMAX, with null values read as zero. Example: PESO 1200, PESOAENTREGAR 300 and
     * PESOMAX 800 give 900, which is more than 800, so the error is raised.
     */
    private void validaExcessoCarga(DynamicVO notaVO) throws Exception {
        BigDecimal volumeCarga;
        BigDecimal cargaMax = notaVO.asBigDecimalOrZero("OrdemCarga.PESOMAX");
        BigDecimal pesoAentregar = notaVO.asBigDecimalOrZero("PESOAENTREGAR");
        BigDecimal volumeNota = volumeCarga = notaVO.asBigDecimalOrZero("PESO");
        volumeCarga = new BigDecimal(volumeNota.floatValue() - pesoAentregar.floatValue());
        if (cargaMax.floatValue() - volumeCarga.floatValue() < 0.0f) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00053", new Exception("Peso n\u00ef\u00bf\u00bdo pode ser superior a capacidade de carga."));
        }
    }

    /**
     * The container lifecycle callbacks have nothing to do, because nothing is held between
     * requests.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Generates notes for each listed load order through one FormacaoCargaHelper, either per
     * partner or per order. The helper gathers approval requests, print requests, messages and
     * optional-print note numbers across all orders. Each non-empty collection becomes its own
     * response element. The user code is always appended at the end.
     */
    public void gerarNotasCN48(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            // The user is put into the session context under usuario_logado before the helper
            // creates any notes.
            JapeSessionContext.putProperty("usuario_logado", codUsu);
            Element ordensCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordensCarga");
            boolean gerarPorParceiro = XMLUtils.getAttributeAsBoolean(ordensCargaElement, "gerarPorParceiro");
            List orndesCarga = ordensCargaElement.getChildren("ordemCarga");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            FormacaoCargaHelper formacaoCargaHelper = new FormacaoCargaHelper(jdbc);
            Iterator ite = orndesCarga.iterator();
            while (ite.hasNext()) {
                Element ordemCargaElement = (Element)ite.next();
                BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
                BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA");
                String tipMov = XMLUtils.getRequiredAttributeAsString(ordemCargaElement, "TIPMOV");
                // The flag applies to the whole request: when it is true, every order is generated
                // per partner.
                if (gerarPorParceiro) {
                    formacaoCargaHelper.gerarNotasCN48Parceiro(codEmp, ordemCarga, tipMov);
                    continue;
                }
                formacaoCargaHelper.gerarNotasCN48Ordem(codEmp, ordemCarga, tipMov);
            }
            // These collections are read only after the loop, so they hold the combined results of
            // every order processed.
            if (!formacaoCargaHelper.getLiberacoesSolicitadas().isEmpty()) {
                serviceCtx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(formacaoCargaHelper.getLiberacoesSolicitadas()));
            }
            if (!formacaoCargaHelper.getImpressoesSolicitadas().isEmpty()) {
                serviceCtx.getBodyElement().addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(formacaoCargaHelper.getImpressoesSolicitadas()));
            }
            if (!formacaoCargaHelper.getMensagens().isEmpty()) {
                Element avisosElem = new Element("avisos");
                for (String msg : formacaoCargaHelper.getMensagens()) {
                    Element avisoElement = new Element("aviso");
                    XMLUtils.setText(avisoElement, msg);
                    avisosElem.addContent(avisoElement);
                }
                serviceCtx.getBodyElement().addContent(avisosElem);
            }
            if (!formacaoCargaHelper.getNotasImpressaoOpcional().isEmpty()) {
                Element impressoesElem = new Element("impressoesOpcionais");
                for (BigDecimal nuNota : formacaoCargaHelper.getNotasImpressaoOpcional()) {
                    Element impElement = new Element("NUNOTA");
                    XMLUtils.setText(impElement, nuNota);
                    impressoesElem.addContent(impElement);
                }
                serviceCtx.getBodyElement().addContent(impressoesElem);
            }
            Element usuLogado = new Element("codUsuLogado");
            XMLUtils.setText(usuLogado, codUsu);
            serviceCtx.getBodyElement().addContent(usuLogado);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Confirms each listed note unless it is already confirmed, meaning STATUSNOTA is 'L' and
     * NUMNOTA is not zero. When delivery planning is enabled, a note with a planned delivery mode
     * first has its origin note confirmed. The planned note is then confirmed only if the origin
     * ended up as 'L'. The answer is built from the helper's collections, the same way as in
     * gerarNotasCN48.
     */
    public void imprimirConfirmarNotasSemNumero(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlNotaOrigem = null;
        try {
            hnd = JapeSession.open();
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            JapeSessionContext.putProperty("usuario_logado", codUsu);
            Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List notas = notasElement.getChildren("nota");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            FormacaoCargaHelper formacaoCargaHelper = new FormacaoCargaHelper(jdbc);
            boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");
            if (utilizaPlanejamento) {
                sqlNotaOrigem = new NativeSql(jdbc);
                sqlNotaOrigem.loadSql(this.getClass(), "quePlanejamentoEntrega_NotaOrigem.sql");
                // The statement is kept for reuse because it runs once per qualifying note; it is
                // released in the finally block before the JDBC session closes.
                sqlNotaOrigem.setReuseStatements(true);
            }
            Iterator ite = notas.iterator();
            while (ite.hasNext()) {
                Element notaElement = (Element)ite.next();
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "NUNOTA");
                DynamicVO notaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
                if ("L".equals(notaVO.asString("STATUSNOTA")) && notaVO.asInt("NUMNOTA") != 0) continue;
                // The indexOf test accepts any MODENTREGA that is a substring of "P-M", such as
                // "P" or "M".
                if (utilizaPlanejamento && notaVO.getProperty("MODENTREGA") != null && "P-M".indexOf(notaVO.asString("MODENTREGA")) > -1) {
                    sqlNotaOrigem.setNamedParameter("NUNOTA", notaVO.getProperty("NUNOTA"));
                    ResultSet rsetNotaOrigem = sqlNotaOrigem.executeQuery();
                    if (rsetNotaOrigem.next()) {
                        // The origin note is confirmed first, then read back to see whether
                        // confirmation actually left it as 'L'.
                        formacaoCargaHelper.confirmaNota(rsetNotaOrigem.getBigDecimal("NUNOTA"));
                        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{rsetNotaOrigem.getBigDecimal("NUNOTA")});
                        // If the origin is still not 'L', the planned note itself is skipped. If
                        // the query finds no origin row, the code falls through and confirms the
                        // note.
                        if (!"L".equals(cabVO.asString("STATUSNOTA"))) continue;
                    }
                    rsetNotaOrigem.close();
                }
                formacaoCargaHelper.confirmaNota(nuNota);
            }
            if (!formacaoCargaHelper.getLiberacoesSolicitadas().isEmpty()) {
                serviceCtx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(formacaoCargaHelper.getLiberacoesSolicitadas()));
            }
            if (!formacaoCargaHelper.getImpressoesSolicitadas().isEmpty()) {
                serviceCtx.getBodyElement().addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(formacaoCargaHelper.getImpressoesSolicitadas()));
            }
            if (!formacaoCargaHelper.getMensagens().isEmpty()) {
                Element avisosElem = new Element("avisos");
                for (String msg : formacaoCargaHelper.getMensagens()) {
                    Element avisoElement = new Element("aviso");
                    XMLUtils.setText(avisoElement, msg);
                    avisosElem.addContent(avisoElement);
                }
                serviceCtx.getBodyElement().addContent(avisosElem);
            }
            if (!formacaoCargaHelper.getNotasImpressaoOpcional().isEmpty()) {
                Element impressoesElem = new Element("impressoesOpcionais");
                for (BigDecimal nuNota : formacaoCargaHelper.getNotasImpressaoOpcional()) {
                    Element impElement = new Element("NUNOTA");
                    XMLUtils.setText(impElement, nuNota);
                    impressoesElem.addContent(impElement);
                }
                serviceCtx.getBodyElement().addContent(impressoesElem);
            }
            Element usuLogado = new Element("codUsuLogado");
            XMLUtils.setText(usuLogado, codUsu);
            serviceCtx.getBodyElement().addContent(usuLogado);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            NativeSql.releaseResources(sqlNotaOrigem);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates one RotaCarga record from the request. It starts from the entity's default value
     * object, then sets origin and destination partner and city, the distance and an optional OBS.
     * A failure marks the transaction rollback-only.
     */
    public void incluiDistancia(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element distanciaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "distancia");
            BigDecimal codParcOrig = XMLUtils.getRequiredAttributeAsBigDecimal(distanciaElement, "CODPARCORIG");
            BigDecimal codParcDest = XMLUtils.getRequiredAttributeAsBigDecimal(distanciaElement, "CODPARCDEST");
            BigDecimal codCidOrig = XMLUtils.getRequiredAttributeAsBigDecimal(distanciaElement, "CODCIDORIG");
            BigDecimal codCidDest = XMLUtils.getRequiredAttributeAsBigDecimal(distanciaElement, "CODCIDDEST");
            BigDecimal distancia = XMLUtils.getRequiredAttributeAsBigDecimal(distanciaElement, "DISTANCIA");
            String observacao = XMLUtils.getAttributeAsString(distanciaElement, "OBS");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO distanciaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("RotaCarga");
            distanciaVO.setProperty("CODPARCORIG", codParcOrig);
            distanciaVO.setProperty("CODPARCDEST", codParcDest);
            distanciaVO.setProperty("CODCIDORIG", codCidOrig);
            distanciaVO.setProperty("CODCIDDEST", codCidDest);
            distanciaVO.setProperty("DISTANCIA", distancia);
            distanciaVO.setProperty("OBS", observacao);
            dwfEntityFacade.createEntity("RotaCarga", (EntityVO)distanciaVO);
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Recomputes the load sequence group by group. The linhasOrdenacao lines map a sequence to a
     * code in a TreeMap, so groups run in ascending seqCarga. For each group the query runs again,
     * and only rows whose campoCodigo column equals that group's code are emitted. Numbering
     * starts again at 10 in each group. Example: lines (1→7) and (2→3) first emit the notes with
     * code 7 as 10, 20, then the notes with code 3 as 10, 20.
     */
    public void reordenaSequenciaCarga(ServiceContext serviceCtx) throws MGEModelException {
        Map<BigDecimal, Integer> indexPorNota;
        Map<BigDecimal, BigDecimal> codigoPorSequencia;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element notasElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
            List notas = notasElement.getChildren("nota");
            if (notas.isEmpty()) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00054", new Exception("Pelo menos uma nota deve ser selecionada para atualizar a sequ\u00ef\u00bf\u00bdncia de carga."));
            }
            NativeSql queSeq = new NativeSql(jdbc);
            queSeq.loadSql(FormacaoCargaSPBean.class, "queSeq.sql");
            indexPorNota = new HashMap<BigDecimal, Integer>();
            codigoPorSequencia = new TreeMap<BigDecimal, BigDecimal>();
            Element linhasOrdenacaoElement = XMLUtils.getRequiredChild(notasElement, "linhasOrdenacao");
            String campoCodigo = XMLUtils.getRequiredAttributeAsString(linhasOrdenacaoElement, "campoCodigo");
            List linhasOrdenacao = linhasOrdenacaoElement.getChildren("linha");
            // 46 is the character code of '.', so a qualified name such as "CAB.CODPARC" becomes
            // "CODPARC", the label used to read the column from the result set.
            campoCodigo = campoCodigo.indexOf(46) >= 0 ? campoCodigo.substring(campoCodigo.lastIndexOf(46) + 1) : campoCodigo;
            Iterator ite = linhasOrdenacao.iterator();
            while (ite.hasNext()) {
                Element linhaOrdenacao = (Element)ite.next();
                // A repeated seqCarga replaces the earlier code, so only the last line with that
                // sequence forms a group.
                codigoPorSequencia.put(XMLUtils.getRequiredAttributeAsBigDecimal(linhaOrdenacao, "seqCarga"), XMLUtils.getRequiredAttributeAsBigDecimal(linhaOrdenacao, "codigo"));
            }
            // Always the partner column here; this method has no choice of recipient partner.
            StringUtils.replaceString("${PARCEIRO}", "CAB.CODPARC", queSeq.getSqlBuf(), true);
            if (notas.size() == 1) {
                Element notaElement = (Element)notas.iterator().next();
                BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
                StringUtils.replaceString("{CAB.NUNOTA}", " AND CAB.NUNOTA = " + nuNota, queSeq.getSqlBuf(), true);
                indexPorNota.put(nuNota, Integer.valueOf(XMLUtils.getRequiredAttributeAsString(notaElement, "index")));
            } else {
                String nuNotas = "";
                Iterator ite1 = notas.iterator();
                while (ite1.hasNext()) {
                    Element notaElement = (Element)ite1.next();
                    BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
                    nuNotas = nuNotas + nuNota.toString();
                    if (ite1.hasNext()) {
                        nuNotas = nuNotas + ",";
                    }
                    indexPorNota.put(nuNota, Integer.valueOf(XMLUtils.getRequiredAttributeAsString(notaElement, "index")));
                }
                StringUtils.replaceString("{CAB.NUNOTA}", " AND CAB.NUNOTA in (" + nuNotas + ") ", queSeq.getSqlBuf(), true);
            }
            String orderBy = XMLUtils.getAttributeAsString(notasElement, "orderBy");
            orderBy = orderBy == null ? "" : orderBy;
            // a ordenação vem da requisição e é concatenada ao SQL: aceita apenas colunas, vírgulas e espaços
            if (!orderBy.matches("[\\w\\s.,]*")) {
                throw new Exception("Ordena\u00e7\u00e3o inv\u00e1lida.");
            }
            // A fixed positional order that does not depend on the city parameter used by
            // calculaSequenciaCarga.
            queSeq.appendSql(" ORDER BY " + orderBy + " 2, 3, 4, 5, 6 ");
            Element notasRetorno = new Element("notas");
            for (Map.Entry<BigDecimal, BigDecimal> entry : codigoPorSequencia.entrySet()) {
                BigDecimal codigo = entry.getValue();
                // One query per group, so a note whose code matches no group is never emitted.
                ResultSet rset = queSeq.executeQuery();
                int seqCarga = 0;
                while (rset.next()) {
                    // Codes are compared as int values, so any fraction is dropped on both sides.
                    if (codigo.intValue() != rset.getInt(campoCodigo)) continue;
                    seqCarga += 10;
                    Element notaRetorno = new Element("nota");
                    BigDecimal nuNota = rset.getBigDecimal("NUNOTA");
                    XMLUtils.setAttibuteValue(notaRetorno, "seqCarga", String.valueOf(seqCarga));
                    XMLUtils.setAttibuteValue(notaRetorno, "index", indexPorNota.get(nuNota));
                    notasRetorno.addContent(notaRetorno);
                }
            }
            serviceCtx.getBodyElement().addContent(notasRetorno);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Stores the current user's screen configuration under "formacaoCarga:" plus resourceID, the
     * same key carregarConfiguracaoFormacaoCarga reads.
     */
    public void salvarConfiguracaoFormacaoCarga(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element config = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "configuracao");
            String resourceID = XMLUtils.getRequiredAttributeAsString(config, "resourceID");
            String sourceConfig = XMLUtils.getContentAsString(config);
            // When the element has no text content, the whole configuracao element is saved as
            // ISO-8859-1 XML instead. If serialization fails, an empty string is saved rather than
            // failing the request.
            if (StringUtils.isEmpty(sourceConfig)) {
                try {
                    sourceConfig = XMLUtils.getXMLString(config, "ISO-8859-1");
                } catch (Exception e) {
                    sourceConfig = "";
                }
            }
            ConfigUtils.salvarConfig(AuthenticationInfo.getCurrent().getUserID(), "formacaoCarga:" + resourceID, sourceConfig);
        } catch (Exception e) {
            this.throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Called by the container; the stored context must be set before throwsMGEExceptionRollingBack
     * can mark a rollback.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.sessionContext = ctx;
    }

    /**
     * Validates one load order for a negotiation date and answers with no content when it passes.
     * The closed-order check runs first, so a closed order reports COM_E00055 even when the date
     * is also earlier. A missing ORDEMCARGA becomes zero and passes both checks.
     */
    public void validaOrdemCarga(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element ordemCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
            BigDecimal ordemCarga = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA"));
            Timestamp dtNeg = XMLUtils.getRequiredAttributeAsTimestamp(ordemCargaElement, "DTNEG");
            if (this.isOrdemCargaFechada(codEmp, ordemCarga, dwfEntityFacade)) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00055", new Exception("OC Fechada n\u00ef\u00bf\u00bdo permite altera\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo."));
            }
            if (this.isDtNegAnteriorOrdemCarga(dtNeg, codEmp, ordemCarga)) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00056", new Exception("Data de Negocia\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo anterior a data de \u00ef\u00bf\u00bdnicio da Ordem de Carga."));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Rejects a load order that mixes deliveries in the company's own city with deliveries to
     * other cities. It loads the order, follows Empresa to Cidade for the city code, and runs
     * queOrdCid.sql with that city, company and order. It fails only when both counters in the
     * first row are non-zero. A missing order raises FinderException and fails the request.
     */
    public void validarEmpresaFretesCidade(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element ordemCargaElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "ordemCarga");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "CODEMP"), dwfEntityFacade);
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "ORDEMCARGA");
            DynamicVO ordemCargaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            NativeSql queOrdCid = new NativeSql(jdbc);
            queOrdCid.loadSql(FormacaoCargaSPBean.class, "queOrdCid.sql");
            queOrdCid.setNamedParameter("CODCID", ordemCargaVO.asDymamicVO("Empresa").asDymamicVO("Cidade").asBigDecimal("CODCID"));
            queOrdCid.setNamedParameter("CODEMP", codEmp);
            queOrdCid.setNamedParameter("ORDEMCARGA", ordemCarga);
            ResultSet rset = queOrdCid.executeQuery();
            if (rset.next() && rset.getInt("CIDADE_EMPRESA") != 0 && rset.getInt("OUTRAS_CIDADES") != 0) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00057", new Exception("N\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd poss\u00ef\u00bf\u00bdvel misturar cidade da empresa com outras cidades."));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * Generates city freight for one load order. Every request attribute is copied into a
     * CalculoFreteCidade through its setters, and then gerarFretes runs. freteMinimo is passed on
     * as text, and todasEmpresas is true only for the text "true".
     */
    public void gerarFretesCidade(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element geracaoFretesCidadeElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "geracaoFretesCidade");
            BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "CODEMP"), dwfEntityFacade);
            BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "ORDEMCARGA");
            String freteMinimo = XMLUtils.getRequiredAttributeAsString(geracaoFretesCidadeElement, "freteMinimo");
            BigDecimal topCTRC = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "topCTRC");
            BigDecimal topNota = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "topNota");
            BigDecimal servicoFrete = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "servicoFrete");
            BigDecimal servicoTaxa = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "servicoTaxa");
            BigDecimal tipoNeg = XMLUtils.getRequiredAttributeAsBigDecimal(geracaoFretesCidadeElement, "tipoNeg");
            double valorTaxa = XMLUtils.getAttributeAsBigDecimal(geracaoFretesCidadeElement, "valorTaxa").doubleValue();
            boolean todasEmpresas = Boolean.parseBoolean(XMLUtils.getRequiredAttributeAsString(geracaoFretesCidadeElement, "todasEmpresas"));
            CalculoFreteCidade calculoFreteCidade = new CalculoFreteCidade(AuthenticationInfo.getCurrent().getUserID(), dwfEntityFacade, jdbc);
            calculoFreteCidade.setCodEmp(codEmp);
            calculoFreteCidade.setOrdemCarga(ordemCarga);
            calculoFreteCidade.setFreteMinimo(freteMinimo);
            calculoFreteCidade.setTopCTRC(topCTRC);
            calculoFreteCidade.setTopNota(topNota);
            calculoFreteCidade.setServicoFrete(servicoFrete);
            calculoFreteCidade.setServicoTaxa(servicoTaxa);
            calculoFreteCidade.setTipoNeg(tipoNeg);
            calculoFreteCidade.setTodasEmpresas(todasEmpresas);
            calculoFreteCidade.setValorTaxaEnt(valorTaxa);
            calculoFreteCidade.gerarFretes();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns true only when the parameter does not allow earlier dates, the order exists, DTINIC
     * is set and dtNeg is strictly earlier than it. Example: a dtNeg one day before DTINIC gives
     * true, and the same instant gives false. A missing order gives false.
     */
    private boolean isDtNegAnteriorOrdemCarga(Timestamp dtNeg, BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
        // A true parameter means earlier dates are allowed, so the method then returns false even
        // though the lookup still runs.
        boolean paramValidaDtNegOrdemCarga = (Boolean)MGECoreParameter.getParameter("com.permite.dtneg.menor.ordem.carga");
        try {
            DynamicVO ordemCargaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            if (!paramValidaDtNegOrdemCarga && ordemCargaVO.asTimestamp("DTINIC") != null && dtNeg.getTime() < ordemCargaVO.asTimestamp("DTINIC").getTime()) {
                return true;
            }
        } catch (FinderException finderException) {
            return false;
        }
        return false;
    }

    /**
     * Unless the parameter allows edits on closed orders, an order counts as closed when its
     * number is positive and it is either missing or has SITUACAO 'F'. Example: order 0 gives
     * false, a missing order 15 gives true, and an existing order 15 with SITUACAO 'A' gives
     * false.
     */
    private boolean isOrdemCargaFechada(BigDecimal codEmp, BigDecimal ordemCarga, EntityFacade dwfEntityFacade) throws Exception {
        boolean permiteAlteracoesOCFechada = (Boolean)MGECoreParameter.getParameter("com.permite.alteracoes.oc.fechada");
        if (!permiteAlteracoesOCFechada) {
            DynamicVO ordemCargaVO = null;
            try {
                ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
            } catch (FinderException finderException) {
            }
            if (BigDecimalUtil.getValueOrZero(ordemCarga).longValue() > 0L && (ordemCargaVO == null || "F".equals(ordemCargaVO.asString("SITUACAO")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * setRollbackOnly must come first, because throwMe always ends the method by throwing; the
     * container then rolls back every write made in the current request.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        this.sessionContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
