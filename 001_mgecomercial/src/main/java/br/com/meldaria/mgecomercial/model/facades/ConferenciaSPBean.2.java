package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {
  private SessionContext context;

  /**
   * Lists the still-unconferenced items of an order (quantity ordered minus delivered minus
   * conferenced > 0), paged and ordered as the "itensPedido" collector configuration specifies.
   * Sets "paginacao" when a further page exists.
   */
  public void listarItensPedido(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
      BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
      int pagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "pagina").intValue();
      int tamanhoPagina = XMLUtils.getAttributeAsBigDecimalOrZero(param, "tamanhoPagina")
          .intValue();
      ConferenciaHelper.ConfiguracaoColetor configColetor = ConferenciaHelper
          .getConfiguracaoColetor("itensPedido");
      Element itensPedido = new Element("itensPedido");
      Collection<Object> parameters = new ArrayList<Object>();
      parameters.add(nuNota);
      Collection<ConferenciaHelper.CampoColetor> camposOrdencao = configColetor.getCamposOrdenacao();
      boolean temCampos = !camposOrdencao.isEmpty();
      StringBuffer where = new StringBuffer();
      // With configured ordering fields, the column list is filled in later through the CAMPOS
      // placeholder. Otherwise only SEQUENCIA is selected.
      if (temCampos) {
        where.append("SELECT /*${CAMPOS}*/ FROM TGFITE I");
      } else {
        where.append("SELECT I.SEQUENCIA FROM TGFITE I");
      }
      where.append(" WHERE I.NUNOTA = ?");
      where
          .append(
              " AND (I.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = I.NUNOTA AND CB1.TIPMOV IN ('V','C','D','E','T')))");
      where.append(" AND (I.QTDNEG - I.QTDENTREGUE - I.QTDCONFERIDA) > 0");
      where.append(" AND I.SEQUENCIA > 0 ");
      where.append(" /*${ORDER_BY}*/ ");
      StringBuffer orderBy = new StringBuffer("ORDER BY I.SEQUENCIA");
      StringBuffer camposSel = new StringBuffer("I.SEQUENCIA");
      boolean temSequencia = false;
      if (temCampos) {
        orderBy = new StringBuffer();
        camposSel = new StringBuffer();
        Iterator<ConferenciaHelper.CampoColetor> it = camposOrdencao.iterator();
        while (it.hasNext()) {
          ConferenciaHelper.CampoColetor campo = it.next();
          // temSequencia is set before the containsField check. If SEQUENCIA is configured but not
          // found on ItemNota, it is neither selected nor appended again.
          if (!temSequencia && "SEQUENCIA".equals(campo.getNome())) {
            temSequencia = true;
          }
          // Configured fields that ItemNota does not have are skipped. If every configured field
          // is skipped, orderBy ends up as the bare "ORDER BY " and camposSel as ", I.SEQUENCIA".
          if (!containsField(dwfFacade, "ItemNota", campo.getNome())) {
            continue;
          }
          if (orderBy.length() > 0) {
            orderBy.append(", ");
            camposSel.append(", ");
          }
          orderBy.append("I.").append(campo.getNome());
          camposSel.append("I.").append(campo.getNome());
          orderBy.append(campo.isOrdenacaoDescendente() ? " DESC" : "");
        }
        orderBy.insert(0, "ORDER BY ");
      }
      // SEQUENCIA must always be selected, because pagination and the outer IN filter both match
      // on it. It is appended only when the configured ordering fields did not already include it.
      if (!temSequencia) {
        camposSel.append(", I.").append("SEQUENCIA");
      }
      Pagination pagination = new Pagination(pagina, tamanhoPagina);
      if (jdbc.isOracle()) {
        parameters.add(nuNota);
        if (temCampos) {
          StringUtils.replaceString("/*${CAMPOS}*/", camposSel.toString(), where, true);
        }
        StringUtils.replaceString("/*${ORDER_BY}*/", orderBy.toString(), where, true);
        // On Oracle the paginated SELECT is wrapped as a subquery of the finder's IN clause, so
        // the finder criteria bind nuNota twice: once for this.NUNOTA and once inside the
        // subquery.
        pagination.injectPaginationOrcl(where, "SEQUENCIA");
        where.insert(0, "this.NUNOTA = ? AND this.SEQUENCIA IN(");
        where.append(")");
      } else {
        if (temCampos) {
          StringUtils.replaceString("/*${CAMPOS}*/", camposSel.toString(), where, true);
        }
        // The SQL Server path strips "ORDER BY" from orderBy here. Lines 136-137 expect either
        // form, because they remove the prefix again and swap the "I." alias for "this.".
        StringUtils.replaceString("ORDER BY", "", orderBy, true);
        pagination.injectPaginationMSSql(where, "X", "SEQUENCIA",
            orderBy.toString().replace("I.", "X."));
        // On SQL Server the page of SEQUENCIA values is fetched first and then passed as a literal
        // IN list. Here parameters holds nuNota only once, for the this.NUNOTA filter.
        NativeSql queItens = null;
        Collection<BigDecimal> docs = new ArrayList<BigDecimal>();
        // sentinel value keeps the IN clause from being empty
        docs.add(BigDecimal.valueOf(9999999).negate());
        try {
          queItens = new NativeSql(jdbc);
          queItens.appendSql(where.toString());
          queItens.addParameter(parameters);
          ResultSet rs = queItens.executeQuery();
          while (rs.next()) {
            docs.add(rs.getBigDecimal("SEQUENCIA"));
          }
        } finally {
          NativeSql.releaseResources(queItens);
        }
        where = new StringBuffer("this.NUNOTA = ? AND ");
        where.append(SQLUtils.buildINClauseByValues("this.SEQUENCIA", docs));
      }
      String orderByFinder = StringUtils.replaceString(orderBy.toString(), "I.", "this.");
      orderByFinder = StringUtils.replaceString(orderByFinder, "ORDER BY", "");
      boolean paginacao = false;
      FinderWrapper finder = new FinderWrapper("ItemNota", where.toString(), parameters.toArray());
      finder.setOrderBy(orderByFinder);
      // -1 lifts the finder's own row limit, so the page size comes only from the pagination
      // injected above.
      finder.setMaxResults(-1);
      Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(finder);
      // The mandatory attributes are added directly to the set returned by the collector
      // configuration.
      Set<String> campos = configColetor.getCamposLayout();
      campos.add("CODPROD");
      campos.add("QTDNEG");
      campos.add("CODVOL");
      campos.add("CONTROLE");
      campos.add("Produto.DECQTD");
      campos.add("Produto.DECVLR");
      campos.add("Produto.TIPCONTEST");
      campos.add("Produto.TITCONTEST");
      Iterator<DynamicVO> it = itens.iterator();
      while (it.hasNext()) {
        DynamicVO vo = it.next();
        // an extra last row beyond the page size means there is another page
        if ((!it.hasNext()) && (itens.size() > tamanhoPagina)) {
          paginacao = true;
        } else {
          ConferenciaHelper.resolverCamposItemPedido(vo);
          Element item = new Element("item");
          for (String campo : campos) {
            XMLUtils.addAttributeElement(item, campo, vo.getProperty(campo));
          }
          itensPedido.addContent(item);
        }
      }
      XMLUtils.setAttibuteValue(ctx.getBodyElement(), "paginacao", paginacao);
      ctx.getBodyElement().addContent(itensPedido);
      // Divergent products are appended only when nuNota was supplied; the item list is still
      // built either way.
      if (nuNota != null) {
        ctx.getBodyElement().addContent(ConferenciaHelper.getProdutosDivergentes(nuNota));
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Replaces the CERTIFICACAO placeholder with the central's rule filter as an extra AND condition
   * and appends its bind parameters to params. When no filter is built, the query is left
   * unchanged.
   */
  private void aplicarCentralCertificacao(StringBuffer query, Collection params, String alias,
      BigDecimal codUsu) throws Exception {
    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils
        .buildConjuntoRegrasCentral("TGFCAB", alias, codUsu);
    if (filtro != null) {
      StringBuffer certificacao = new StringBuffer();
      certificacao.append(" AND ");
      certificacao.append(filtro.getWhere());
      StringUtils.replaceString("/*${CERTIFICACAO}*/", certificacao.toString(), query, false);
      if (filtro.getParametros() != null) {
        params.addAll(filtro.getParametros());
      }
    }
  }

  /**
   * Marks each note for recount and reports how many succeeded. Failures are skipped, except when
   * isCentral is set: then the first failure aborts the batch and the transaction is rolled back.
   */
  public void solicitarRecontagem(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = param.getChildren("nota");
      boolean isCentral = XMLUtils.getAttributeAsBoolean(param, "isCentral");
      int qtdNotasCertas = 0;
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
        try {
          confHelper.marcarRecontagem();
          qtdNotasCertas++;
        } catch (Exception e) {
          if (isCentral)
            throw e;
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Reprocesses the conferencing of each note. Notes already in status "F", or that reach "F"
   * after reprocessing, are counted. Notes without a conferencing configuration, and notes that
   * throw, count only toward qtdTotalNotas.
   */
  public void reprocessarConferencia(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = param.getChildren("nota");
      int qtdNotasCertas = 0;
      int qtdTotalDeNotas = notas.size();
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        ConferenciaHelper confHelper = new ConferenciaHelper(nuNota);
        if (confHelper.getConfiguracaoConferencia() == null)
          continue;
        try {
          String status = confHelper.getStatusConferenciaAtual();
          if ("F".equals(status)) {
            qtdNotasCertas++;
          } else {
            status = confHelper.reprocessarConferencia();
            if ("F".equals(status)) {
              qtdNotasCertas++;
            }
          }
        } catch (Exception ignore) {
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdTotalNotas",
          String.valueOf(qtdTotalDeNotas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Sets LIBCONF = 'S' on each eligible note. With a single note every rule violation is rethrown
   * and rolls back; with several notes a failing note is skipped and only the successful ones are
   * counted.
   */
  public void liberarParaConferencia(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
      @SuppressWarnings("unchecked")
      List<Element> notas = notasElement.getChildren("nota");
      int qtdNotasCertas = 0;
      Iterator ite = notas.iterator();
      while (ite.hasNext()) {
        Element nota = (Element) ite.next();
        BigDecimal nuNota = XMLUtils.getContentAsBigDecimal(nota);
        PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
            new Object[] { nuNota });
        // The VO is changed in place and written back through notaEntity, so the same entity
        // instance must be used for setValueObject.
        DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
        try {
          ConferenciaHelper confHelper = new ConferenciaHelper(notaVO);
          DynamicVO topVO = confHelper.getTipoOperacao();
          DynamicVO configConferenciaVO = confHelper.getConfiguracaoConferencia();

          if (configConferenciaVO == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00002",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois a TOP %s não utiliza conferência.",
                    nuNota, topVO.asBigDecimal("CODTIPOPER"))));

          boolean conferAntesConfirmacao = "C"
              .equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"));

          // For momento "F" with multiple deliveries the note must already be confirmed (L) and
          // its current conferencing finished as "F". Every other configuration requires an
          // unconfirmed note with no conferencing in progress.
          if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS"))) {
            if (!"L".equals(notaVO.asString("STATUSNOTA")))
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00004",
                  new Exception(String.format(
                      "Não é possível liberar a nota %s para conferência, pois ela não está confirmada.",
                      nuNota)));
          } else {
            if ("L".equals(notaVO.asString("STATUSNOTA")))
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00003",
                  new Exception(String.format(
                      "Não é possível liberar a nota %s para conferência, pois ela já está confirmada e liberada para conferência.",
                      nuNota)));
          }

          // Only momento "C", or "F" with multiple deliveries, may be released manually; all other
          // moments are rejected here.
          if (!(conferAntesConfirmacao || ("F"
              .equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS")))))
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00005",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência.\n" +
                        "Na configuração o momento da conferência é \"Antes de faturar\"," +
                        " por isso quando a nota for confirmada ela será liberada para conferência.",
                    nuNota)));

          String status = confHelper.getStatusConferenciaAtual();
          if ("F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
              && "S".equals(configConferenciaVO.asString("MULTENTREGAS"))) {
            if (!"F".equals(status)) {
              throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00007",
                  new Exception(String.format(
                      "A conferência da nota %s não está finalizada como OK e não pode ser liberada para conferência.",
                      nuNota)));
            }
          } else if (status != null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00006",
                new Exception(String.format(
                    "A nota %s já foi liberada para conferência e já está em processo de conferência.",
                    nuNota)));
          }

          Collection itens = notaVO.asCollection("ItemNota");
          boolean existeProdutoQueExigeConferencia = false;
          boolean existeItemPendente = false;
          for (Iterator iteItens = itens.iterator(); iteItens.hasNext();) {
            DynamicVO itemVO = (DynamicVO) iteItens.next();

            DynamicVO produtoVO = itemVO.asDymamicVO("Produto");
            if (!"S".equals(produtoVO.asString("EXCLUIRCONF"))) {
              existeProdutoQueExigeConferencia = true;
            }
            if ("S".equals(itemVO.asString("PENDENTE"))) {
              existeItemPendente = true;
            }
          }

          // Release needs at least one item whose product is not excluded from conferencing, plus
          // either a pending item or momento "C".
          if (existeProdutoQueExigeConferencia && (existeItemPendente || conferAntesConfirmacao)) {
            notaVO.setProperty("LIBCONF", "S");
            notaEntity.setValueObject((EntityVO) notaVO);
            qtdNotasCertas++;
            continue;
          } else if (!existeProdutoQueExigeConferencia) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00009",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois não existem itens que exigem conferência.",
                    nuNota)));
          } else if (!conferAntesConfirmacao && !existeItemPendente) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00008",
                new Exception(String.format(
                    "Não é possível liberar a nota %s para conferência, pois não existem itens pendentes.\n" +
                        "Verifique se o campo \"A nota fica como pendente\" da TOP %s está marcada.",
                    nuNota, topVO.asBigDecimal("CODTIPOPER"))));
          }
        } catch (Exception e) {
          if (notas.size() == 1) {
            throw e;
          }
        }
      }
      XMLUtils.addAttributeElement(ctx.getBodyElement(), "qtdNotasProcessadas",
          String.valueOf(qtdNotasCertas));
    } catch (Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Creates an open ("A") conferencing header for the note, then stores its generated NUCONF on
   * the note as NUCONFATUAL and returns it.
   */
  private BigDecimal createNewConferencia(BigDecimal nuNota, BigDecimal codUsuLogado,
      PersistentLocalEntity notaEntity, DynamicVO notaVO) throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade
        .getDefaultValueObjectInstance("CabecalhoConferencia");
    conferenciaVO.setProperty("NUNOTAORIG", nuNota);
    conferenciaVO.setProperty("STATUS", "A");
    conferenciaVO.setProperty("DHINICONF", TimeUtils.getNow());
    conferenciaVO.setProperty("CODUSUCONF", codUsuLogado);
    PersistentLocalEntity conferencia = dwfEntityFacade.createEntity("CabecalhoConferencia",
        (EntityVO) conferenciaVO);
    // NUCONF is read from the entity's value object after creation, not from the VO that was
    // passed in.
    conferenciaVO = (DynamicVO) conferencia.getValueObject();

    BigDecimal numConferencia = conferenciaVO.asBigDecimal("NUCONF");
    notaVO.setProperty("NUCONFATUAL", numConferencia);
    // This session flag is set before the note update and is not cleared here, so it stays on for
    // the rest of the session.
    JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
    notaEntity.setValueObject((EntityVO) notaVO);

    return numConferencia;
  }
}
