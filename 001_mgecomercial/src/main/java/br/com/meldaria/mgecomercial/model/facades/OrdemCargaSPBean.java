/*
 * Session bean that runs service actions on a load order, read from the request's "ordemCarga"
 * element by numOrdemCarga and codEmp. Its actions generate accompaniment notes, reserve stock,
 * link an order to a trip (nuViag) or unlink it, create a new Viagem from an order, check an
 * order's link, and read vehicle data. Most actions open a JapeSession, and also a JdbcWrapper
 * session where SQL runs, then close both in finally. Failures go through
 * throwsMGEExceptionRollingBack, which uses the SessionContext stored by setSessionContext to mark
 * the transaction rollback-only before rethrowing. Linking and creation run validation queries
 * loaded from ManifestoHelpper resources, write NUVIAG to the order entity, call
 * ManifestoHelpper.gerarManifesto and answer through the response body element.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoFrete;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class OrdemCargaSPBean implements SessionBean {

  /**
   * Container-supplied context kept by setSessionContext; throwsMGEExceptionRollingBack depends on
   * it being set before any service method fails.
   */
  private SessionContext ctx;

  private static final String ERRO_DOCUMENTOS_MISTURADOS = "Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte.";

  /**
   * The bean keeps no per-call state besides ctx, so the lifecycle callbacks have nothing to do.
   */
  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  /**
   * Passes the required numOrdemCarga and codEmp to CalculoFrete.gerarNotasAcompanhamento on an
   * open JDBC session; the logged-in user ID is both stored as the session property
   * "usuario_logado" and given to CalculoFrete.
   */
  public void gerarAcompanhamento(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      // Stored once the Jape session is open and before any work is done inside it.
      JapeSessionContext.putProperty("usuario_logado", AuthenticationInfo.getCurrent().getUserID());
      Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
      BigDecimal numOrdemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      // CalculoFrete receives this wrapper, so its session is opened before construction and
      // closed in the finally block.
      jdbc.openSession();
      BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
      CalculoFrete calculoFrete = new CalculoFrete(jdbc, codUsuLogado);
      calculoFrete.gerarNotasAcompanhamento(codEmp, numOrdemCarga);
    } catch (Exception e) {
      // Any failure in the block marks the transaction rollback-only before it is rethrown as
      // MGEModelException.
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      // Sessions close in reverse order of opening: the JDBC session first, then the Jape session.
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Opens no session and does not use the rollback helper; numOrdemCarga is optional here, so a
   * missing value gives the registered COM_E00038 error, while codEmp is still required.
   */
  public void reservarEstoque(ServiceContext ctx) throws Exception {
    Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
    BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
    if (ordemCarga == null) {
      throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00038", new Exception("Selecione uma ordem de carga!"));
    } else {
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
      ComercialUtils.reservarEstoquePedidos(codEmp, ordemCarga);
    }
  }

  /**
   * Unlinks the order from trip nuViag through ManifestoHelpper.desvinculaNotasOrdemCargaMDFE,
   * unless one of its notes appears in NotasMDF while the trip has a Manifesto whose STATUSMDFE is
   * '3'.
   */
  public void desvincularOrdemCarga(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
      BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
      BigDecimal nuViagem = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "nuViag");
      // Fetches every CabecalhoNota whose ORDEMCARGA equals the number, with no filter on codEmp.
      Collection<DynamicVO> notasOrdemCarga = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.ORDEMCARGA = ?", new Object[]{ordemCarga}));

      for (DynamicVO notasVO : notasOrdemCarga) {
        Collection<DynamicVO> notasMDFVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotasMDF", "this.NUNOTA = ?", new Object[]{notasVO.asBigDecimal("NUNOTA")}));

        // Only notes already referenced in NotasMDF trigger the manifest lookup; that lookup uses
        // nuViagem alone, so it returns the same rows for each such note.
        if (notasMDFVO != null && !notasMDFVO.isEmpty()) {
          Collection<DynamicVO> manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Manifesto", "this.NUVIAG = ? AND this.STATUSMDFE IN ('3')", new Object[]{nuViagem}));
          // The first non-empty result ends the loop with COM_E00039 before anything is unlinked.
          if (!manifesto.isEmpty() && manifesto != null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00039", new Exception("Não é possível desvincular ordem de carga que possui viagem vinculada ou manifestos aprovados!"));
          }
        }

      }

      // Reached only when no note hit the check above; e.g. an order with two notes, neither in
      // NotasMDF, comes straight here.
      ManifestoHelpper helpper = new ManifestoHelpper();
      helpper.desvinculaNotasOrdemCargaMDFE(ordemCarga, codEmp, nuViagem);
    } catch (Exception e) {
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Links an existing order to an existing trip after three checks, in order: the order has no
   * NUVIAG yet, the validation query finds a document, and the order's document kinds (NOTA or
   * CTE) fit the trip's kind; it then writes NUVIAG and generates the manifest.
   */
  public void vinculaOrdemCarga(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
      BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
      BigDecimal nuViagem = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "nuViag");
      // The primary key is (codEmp, numOrdemCarga) in that order; the entity is kept so NUVIAG can
      // be written back through it later.
      PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
      DynamicVO ordemCargaVO = (DynamicVO)ordemCargaEntity.getValueObject();
      if (ordemCargaVO.asBigDecimal("NUVIAG") != null) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00040", new Exception("Ordem de carga já vinculada á viagem: " + ordemCargaVO.asBigDecimal("NUVIAG")));
      }

      NativeSql sql = new NativeSql(jdbc);
      sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
      // The ORDEM_CARGA tag is removed from the loaded text before CODEMP and ORDEMCARGA are
      // bound.
      sql.removeSQLComment("ORDEM_CARGA");
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("ORDEMCARGA", ordemCarga);
      ResultSet rs = sql.executeQuery();
      // Only existence matters: one row is enough, and the result set is not read further.
      if (!rs.next()) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00041", new Exception("Não foram encontrados documentos de venda, compra, devolução de compra, devolução de venda, transferência ou conhecimento de transporte na(s) ordem(ns) de carga o modelo de documento 1, 1B, 4, 8, 55 ou 57."));
      }

      // Gives "" when the trip has no documents, and fails with COM_E00048 when the query yields
      // more than one row.
      String modeloDocumentoViagem = this.getModeloDocumentoViagem(jdbc, nuViagem);
      boolean gerarMDFeSomenteCTe = MGECoreParameter.getParameterAsBoolean("mge.gerar.mdfe.somente.CTe");
      List modelos;
      // Trip holds notes: [NOTA] or an empty list passes, while [CTE] or two kinds fail with
      // COM_E00042.
      if ("NOTA".equals(modeloDocumentoViagem)) {
        modelos = this.getModeloDocumentoOC(jdbc, ordemCarga, codEmp);
        if (modelos.size() > 1 || modelos.size() == 1 && "CTE".equals(modelos.get(0))) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00042", new Exception("Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte."));
        }
      } else if ("CTE".equals(modeloDocumentoViagem)) {
        // Trip holds CT-e: with mge.gerar.mdfe.somente.CTe on, only [NOTA] is rejected and a
        // two-kind list passes; with it off, two kinds or [NOTA] are rejected.
        modelos = this.getModeloDocumentoOC(jdbc, ordemCarga, codEmp);
        if (gerarMDFeSomenteCTe) {
          if (modelos.size() == 1 && "NOTA".equals(modelos.get(0))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00042", new Exception("Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte."));
          }
        } else if (modelos.size() > 1 || modelos.size() == 1 && "NOTA".equals(modelos.get(0))) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00042", new Exception("Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte."));
        }
      } else {
        // Trip has no documents yet (kind ""): any single kind passes, and two kinds fail only
        // when the parameter is off.
        modelos = this.getModeloDocumentoOC(jdbc, ordemCarga, codEmp);
        if (modelos.size() > 1 && !gerarMDFeSomenteCTe) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00042", new Exception("Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte."));
        }
      }

      // NUVIAG goes back through the entity fetched earlier, before the manifest is generated from
      // the same VO.
      ordemCargaVO.setProperty("NUVIAG", nuViagem);
      ordemCargaEntity.setValueObject((EntityVO)ordemCargaVO);
      ManifestoHelpper helpper = new ManifestoHelpper();
      helpper.gerarManifesto(ordemCargaVO, ctx);
    } catch (Exception e) {
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Creates a Viagem from the order, filling CODEMP, vehicle, TIPAMB, SERIE and TIPMODALMDFE, adds
   * the order's driver as MotoristaMDF when one is set, links the order, generates its manifest
   * and returns the new trip number as the nuViagem attribute; the two attributes are read before
   * the try, so a missing one bypasses the rollback helper.
   */
  public void criarViagemOrdemCarga(ServiceContext ctx) throws Exception {
    Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
    BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
    BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    ResultSet rs = null;

    try {
      hnd = JapeSession.open();
      hnd.setFindersMaxRows(-1);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[]{codEmp, ordemCarga});
      DynamicVO ordemCargaVO = (DynamicVO)ordemCargaEntity.getValueObject();
      NativeSql sql = new NativeSql(jdbcWrapper);
      sql.loadSql(ManifestoHelpper.class, "queValidaNotasMDFe.sql");
      // When a company for own MDF-e issuing is found, it replaces codEmp in the later queries and
      // becomes the trip's CODEMP; otherwise the order's own company is used.
      BigDecimal codEmpEmissPropria = MDFeUtils.buscaEmpEmissaoPropriaMDFE(ordemCarga, codEmp, jdbcWrapper);
      if (codEmpEmissPropria != null) {
        // The EMPRESA_GERACAO_VIAGEM tag is removed and CODEMPEMISSPROP bound only when that
        // company exists.
        sql.removeSQLComment("EMPRESA_GERACAO_VIAGEM");
        sql.setNamedParameter("CODEMPEMISSPROP", codEmpEmissPropria);
      }

      sql.removeSQLComment("ORDEM_CARGA");
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("ORDEMCARGA", ordemCarga);
      rs = sql.executeQuery();
      if (!rs.next()) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00043", new Exception("Não foram encontrados documentos de venda, compra, devolução de compra, devolução de venda, transferência ou conhecimento de transporte na(s) ordem(ns) de carga com o modelo de documento 1, 1B, 4, 8, 55 ou 57."));
      }

      boolean gerarMDFeSomenteCTe = MGECoreParameter.getParameterAsBoolean("mge.gerar.mdfe.somente.CTe");
      ResultSet rsCriacao;
      // With mge.gerar.mdfe.somente.CTe off, the first row's QTDCOUNT must be exactly 1; e.g. 2
      // fails with COM_E00044, while an empty result passes because next() is false.
      if (!gerarMDFeSomenteCTe) {
        rsCriacao = null;

        try {
          NativeSql sqlCriacao = new NativeSql(jdbcWrapper);
          sqlCriacao.loadSql(ManifestoHelpper.class, "queValidaCriacaoViagensMDFe.sql");
          if (codEmpEmissPropria != null) {
            sqlCriacao.setNamedParameter("CODEMP", codEmpEmissPropria);
          } else {
            sqlCriacao.setNamedParameter("CODEMP", codEmp);
          }

          sqlCriacao.setNamedParameter("ORDEMCARGA", ordemCarga);
          rsCriacao = sqlCriacao.executeQuery();
          if (rsCriacao.next() && rsCriacao.getInt("QTDCOUNT") != 1) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00044", new Exception("Não é permitido que a ordem de carga geradora da viagem tenha documentos de nota e conhecimento de transporte."));
          }
        } finally {
          // Closed in its own finally, so this result set is released even when the check throws.
          JdbcUtils.closeResultSet(rsCriacao);
        }
      }

      // Per-row tallies from the mode query: rows with any CT-e mode, rows with notes (counted
      // only when the parameter is off), and rows with aquaviario or rodoviario CT-e.
      int tiposModalCte = 0;
      int notasNFe = 0;
      int notasAquaviario = 0;
      int notasRodoviario = 0;
      ResultSet rsTipoModal = null;
      DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", ordemCargaVO.asBigDecimal("CODEMP"));
      // Default Viagem VO; its NUVIAG, as the default instance holds it before the entity exists,
      // is bound to the mode query.
      DynamicVO viagemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Viagem");

      try {
        NativeSql sqlTipoModal = new NativeSql(jdbcWrapper);
        sqlTipoModal.loadSql(ManifestoHelpper.class, "queValidaTipoModalMDFePorOC.sql");
        if (codEmpEmissPropria != null) {
          sqlTipoModal.setNamedParameter("CODEMP", codEmpEmissPropria);
        } else {
          sqlTipoModal.setNamedParameter("CODEMP", codEmp);
        }

        sqlTipoModal.setNamedParameter("ORDEMCARGA", ordemCarga);
        sqlTipoModal.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
        rsTipoModal = sqlTipoModal.executeQuery();

        // Tallies each row, then once rows run out: more than one row with CT-e modes fails with
        // COM_E00045; otherwise TIPMODALMDFE is set for notes, then aquaviario, then rodoviario,
        // each later match overwriting the earlier, so notes plus aquaviario rows end as "3" and
        // aquaviario plus rodoviario end as "1"; with no tally above zero the default value stays.
        while(true) {
          if (!rsTipoModal.next()) {
            if (tiposModalCte > 1) {
              throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00045", new Exception("Foram encontrados documentos de CT-e com modais diferentes na mesma ordem de carga. Todos os documentos de CT-e devem possuir o mesmo modal."));
            }

            if (notasNFe > 0) {
              viagemVO.setProperty("TIPMODALMDFE", "1");
            }

            if (notasAquaviario > 0) {
              viagemVO.setProperty("TIPMODALMDFE", "3");
            }

            if (notasRodoviario > 0) {
              viagemVO.setProperty("TIPMODALMDFE", "1");
            }
            break;
          }

          if (rsTipoModal.getInt("QTD_TIPMODALCTE") >= 1) {
            ++tiposModalCte;
          }

          // With the parameter on, note rows never count, so only CT-e rows can set the mode.
          if (!gerarMDFeSomenteCTe && rsTipoModal.getInt("NOTAS") > 0) {
            ++notasNFe;
          }

          if (rsTipoModal.getInt("CTE_AQUAVIARIO") > 0) {
            ++notasAquaviario;
          }

          if (rsTipoModal.getInt("CTE_RODOVIARIO") > 0) {
            ++notasRodoviario;
          }
        }
      } finally {
        JdbcUtils.closeResultSet(rsTipoModal);
      }

      if (codEmpEmissPropria != null) {
        viagemVO.setProperty("CODEMP", codEmpEmissPropria);
      } else {
        viagemVO.setProperty("CODEMP", ordemCargaVO.asBigDecimal("CODEMP"));
      }

      viagemVO.setProperty("CODVEIPRIN", ordemCargaVO.asBigDecimal("CODVEICULO"));
      // The company's TPAMBMDFE value "0" stops creation with COM_E00046 before anything is
      // written; any other value is copied to TIPAMB.
      if ("0".equals(empVO.asString("TPAMBMDFE"))) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00046", new Exception("Tipo de ambiente para envio do MDF-e não informado."));
      }

      viagemVO.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
      // The series is looked up for the trip's final CODEMP, so the own-issuing company is used
      // when present; none or several automatic series come back as "".
      viagemVO.setProperty("SERIE", this.getSerieViagemTransporte(viagemVO.asBigDecimal("CODEMP")).trim());
      // The created entity's VO supplies the generated NUVIAG used for the driver row, the order
      // link and the response.
      DynamicVO newViagemVO = (DynamicVO)dwfEntityFacade.createEntity("Viagem", (EntityVO)viagemVO).getValueObject();
      // A driver row is added only when the order names a driver partner.
      if (ordemCargaVO.asBigDecimal("CODPARCMOTORISTA") != null) {
        DynamicVO motoristaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("MotoristaMDF");
        motoristaVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
        motoristaVO.setProperty("CODPARC", ordemCargaVO.asBigDecimal("CODPARCMOTORISTA"));
        dwfEntityFacade.createEntity("MotoristaMDF", (EntityVO)motoristaVO).getValueObject();
      }

      // The link is written after the trip exists, so the manifest is generated against the new
      // trip number.
      ordemCargaVO.setProperty("NUVIAG", newViagemVO.asBigDecimal("NUVIAG"));
      ordemCargaEntity.setValueObject((EntityVO)ordemCargaVO);
      ManifestoHelpper helpper = new ManifestoHelpper();
      helpper.gerarManifesto(ordemCargaVO, ctx);
      ctx.getBodyElement().setAttribute("nuViagem", String.valueOf(newViagemVO.asBigDecimal("NUVIAG")));
    } catch (Exception e) {
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      // The validation query's result set stays open until the whole action ends and is closed
      // here.
      JdbcUtils.closeResultSet(rs);
      JdbcWrapper.closeSession(jdbcWrapper);
      JapeSession.close(hnd);
    }

  }

  /**
   * Fails with COM_E00047 when the order has no trip; otherwise returns its NUVIAG as the nuViagem
   * attribute without changing anything.
   */
  public void validaOrdemCarga(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      Element ordemCargaElement = ctx.getRequestBody().getChild("ordemCarga");
      BigDecimal ordemCarga = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "numOrdemCarga");
      BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(ordemCargaElement, "codEmp");
      DynamicVO ordemCargaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{codEmp, ordemCarga});
      if (ordemCargaVO.asBigDecimal("NUVIAG") == null) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00047", new Exception("Ordem de carga não vinculada a nenhuma viagem."));
      }

      ctx.getBodyElement().setAttribute("nuViagem", String.valueOf(ordemCargaVO.asBigDecimal("NUVIAG")));
    } catch (Exception e) {
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

  }

  /**
   * Returns the vehicle's partner, PROPRIO flag, the partner's TRANSPORTADORA flag, PESOMAX and
   * M3MAX as attributes of a "veiculo" element; because of the join with TGFPAR, a vehicle without
   * a matching partner yields an empty element rather than an error.
   */
  public void getInformacoesVeiculo(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    // The wrapper is fetched before the try, so a failure here bypasses the rollback helper.
    JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    try {
      hnd = JapeSession.open();
      Element parametro = ctx.getRequestBody().getChild("param");
      BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(parametro, "codVeiculo");
      ResultSet rs = null;
      NativeSql sql = null;

      try {
        sql = new NativeSql(jdbc);
        sql.appendSql("SELECT VEI.CODPARC, ");
        sql.appendSql("\t\t  VEI.PROPRIO, \t");
        sql.appendSql("\t\t  PAR.TRANSPORTADORA, ");
        sql.appendSql("\t\t   VEI.PESOMAX,\t");
        sql.appendSql("\t\t   VEI.M3MAX ");
        sql.appendSql(" FROM TGFVEI VEI, TGFPAR PAR");
        sql.appendSql("  WHERE VEI.CODVEICULO = :CODVEICULO");
        sql.appendSql("  \t  AND PAR.CODPARC = VEI.CODPARC");
        sql.setNamedParameter("CODVEICULO", codVeiculo);
        rs = sql.executeQuery();
        Element veiculoElement = new Element("veiculo");
        // Only the first row is read.
        if (rs.next()) {
          XMLUtils.addAttributeElement(veiculoElement, "CODPARC", rs.getBigDecimal("CODPARC"));
          XMLUtils.addAttributeElement(veiculoElement, "PROPRIO", rs.getString("PROPRIO"));
          XMLUtils.addAttributeElement(veiculoElement, "TRANSPORTADORA", rs.getString("TRANSPORTADORA"));
          XMLUtils.addAttributeElement(veiculoElement, "PESOMAX", rs.getBigDecimal("PESOMAX"));
          XMLUtils.addAttributeElement(veiculoElement, "M3MAX", rs.getBigDecimal("M3MAX"));
        }

        // The element is appended even when no row matched, so the response always gets a veiculo
        // child.
        ctx.getBodyElement().addContent(veiculoElement);
      } finally {
        JdbcUtils.closeResultSet(rs);
        NativeSql.releaseResources(sql);
      }
    } catch (Exception e) {
      this.throwsMGEExceptionRollingBack(e);
      return;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }

  }

  @Override
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.ctx = ctx;
  }

  /**
   * Rollback is flagged first, so the container discards the transaction's writes even though the
   * error is rethrown as MGEModelException; ctx must already have been set by setSessionContext.
   */
  private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
    this.ctx.setRollbackOnly();
    MGEModelException.throwMe(e);
  }

  /**
   * Classifies the trip by the TIPO column of its documents: at most one row is allowed, its TIPO
   * is returned, and no rows give "".
   */
  private String getModeloDocumentoViagem(JdbcWrapper jdbc, BigDecimal nuViagem) throws Exception {
    String modeloDocumento = "";
    ResultSet rsetModeloDocumento = null;
    int cont = 0;

    try {
      NativeSql sqlModeloDocumento = new NativeSql(jdbc);
      sqlModeloDocumento.loadSql(ManifestoHelpper.class, "queBuscaModeloDocumentoViagem.sql");
      sqlModeloDocumento.setNamedParameter("NUVIAG", nuViagem);
      rsetModeloDocumento = sqlModeloDocumento.executeQuery();

      while(rsetModeloDocumento.next()) {
        modeloDocumento = rsetModeloDocumento.getString("TIPO");
        ++cont;
        // A second row means mixed kinds, so it fails at once with COM_E00048.
        if (cont > 1) {
          throw (Exception)SKError.registry(TSLevel.ERROR, "COM_E00048", new Exception("Não é possível vincular a ordem de carga à viagem, pois existem documentos de nota e conhecimentos de transporte."));
        }
      }
    } finally {
      JdbcUtils.closeResultSet(rsetModeloDocumento);
    }

    return modeloDocumento;
  }

  /**
   * Collects the TIPO of each row for the order and company, in query order; callers read the size
   * and first element, e.g. [NOTA, CTE] counts as mixed and [] as no documents.
   */
  private List<String> getModeloDocumentoOC(JdbcWrapper jdbc, BigDecimal ordemCarga, BigDecimal codEmp) throws Exception {
    List<String> modelos = new ArrayList<>();
    ResultSet rsModeloDocumentoOC = null;

    try {
      NativeSql sqlModeloDocumentoOC = new NativeSql(jdbc);
      sqlModeloDocumentoOC.loadSql(ManifestoHelpper.class, "queBuscaModeloDocumentoOC.sql");
      sqlModeloDocumentoOC.setNamedParameter("ORDEMCARGA", ordemCarga);
      sqlModeloDocumentoOC.setNamedParameter("CODEMP", codEmp);
      rsModeloDocumentoOC = sqlModeloDocumentoOC.executeQuery();

      while(rsModeloDocumentoOC.next()) {
        modelos.add(rsModeloDocumentoOC.getString("TIPO"));
      }
    } finally {
      JdbcUtils.closeResultSet(rsModeloDocumentoOC);
    }

    return modelos;
  }

  /**
   * Takes a wrapper from the facade rather than the caller's, and looks up automatic series in
   * TGFNUM for file TGFMDFE, the given company and CODMODDOC 58.
   */
  private String getSerieViagemTransporte(BigDecimal codEmp) throws Exception {
    JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    ResultSet rs = null;
    String serie = "";
    NativeSql sql = null;

    try {
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT SERIE FROM TGFNUM ");
      sql.appendSql("WHERE ARQUIVO = 'TGFMDFE'");
      sql.appendSql("AND CODEMP = :CODEMP ");
      sql.appendSql("AND AUTOMATICO = 'S'");
      sql.appendSql("AND CODMODDOC = 58");
      // GROUP BY collapses repeated SERIE values, so a second row means a second distinct series.
      sql.appendSql("GROUP BY SERIE");
      sql.setNamedParameter("CODEMP", codEmp);
      rs = sql.executeQuery();
      // Mais de uma série automática cadastrada: nenhuma é escolhida
      if (rs.next()) {
        serie = rs.getString("SERIE");
        if (rs.next()) {
          serie = "";
        }
      }
    } finally {
      // The result set and the NativeSql resources are released even when the query fails.
      JdbcUtils.closeResultSet(rs);
      NativeSql.releaseResources(sql);
    }

    return serie;
  }
}
