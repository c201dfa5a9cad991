/*
 * Offers two service calls around an ArquivoFCIHelpper file for one company. gerarArquivo turns
 * the requested products into Record5020 entries, checks each with validarProduto, marks each
 * product's CODFCI as PENDENTE and stores the generated file bytes in the parent HTTP session
 * under the caller's key. processarArquivo reads a file from that session and writes each returned
 * CODFCI back to the same company or product row that gerarArquivo marked. Both calls first load
 * the company header with setarInfosEmpresaResultSet and open one JapeSession and JDBC wrapper per
 * call. Both hand any failure, with the session context, to SPBeanUtils.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.ArquivoFCIHelpper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class FichaConteudoImportacaoSPBean implements SessionBean {

  /**
   * Set by setSessionContext and passed to SPBeanUtils.throwExceptionRollingBack on failure, so
   * both service methods need it set before they run.
   */
  SessionContext context;

  public void gerarArquivo(final ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try {
      hnd = JapeSession.open();
      final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfEntity.getJdbcWrapper();

      // The produtos element carries codemp and an optional chaveArquivo; every child element of
      // it is treated as a product and must carry a codProd attribute.
      final Element params = ctx.getRequestBody().getChild("produtos");
      final BigDecimal codemp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codemp");
      final String chaveSessaoArquivo = XMLUtils.getAttributeAsString(params, "chaveArquivo");

      final Collection<Element> produtos = params.getChildren();

      final ArquivoFCIHelpper fileFCI = new ArquivoFCIHelpper();
      // Loading the company header first makes an unknown codemp fail before any product is looked
      // up or changed.
      setarInfosEmpresaResultSet(fileFCI, codemp, jdbcWrapper);

      final Collection<ArquivoFCIHelpper.Record5020> records5020 = new ArrayList<ArquivoFCIHelpper.Record5020>();

      PersistentLocalEntity produtoImpEmpEntity = null;
      PersistentLocalEntity produtoEntity = null;
      DynamicVO prodImpEmpVO = null;
      DynamicVO prodVO = null;
      for (final Object prodObj : produtos) {
        final Element produtoElem = (Element) prodObj;
        final BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(produtoElem, "codProd");
        // A missing company-specific row is not an error: prodImpEmpVO becomes null and only the
        // Product row's values are used.
        try {
          produtoImpEmpEntity = dwfEntity.findEntityByPrimaryKey("EmpresaProdutoImpostos", new Object[] { codemp, codProd });
          prodImpEmpVO = (DynamicVO) produtoImpEmpEntity.getValueObject();
        } catch (final Exception e) {
          prodImpEmpVO = null;
        }
        // A product code that is not found fails the whole file, as an unknown codemp does.
        produtoEntity = dwfEntity.findEntityByPrimaryKey("Produto", new Object[] { codProd });
        prodVO = (DynamicVO) produtoEntity.getValueObject();

        validarProduto(prodVO, prodImpEmpVO);

        final ArquivoFCIHelpper.Record5020 produto = new ArquivoFCIHelpper.Record5020();
        produto.setNomeMercadoria(StringUtils.replaceAccentuatedChars(prodVO.asString("DESCRPROD")));
        produto.setCodMercadoria(codProd.toString());
        produto.setCodNCM(prodVO.asString("NCM"));
        produto.setCodGTIN(prodVO.asString("REFERENCIA"));
        produto.setUnidMercadoria(StringUtils.getNullAsEmpty(prodVO.asString("Volume.CODVOLFCI")));
        BigDecimal vlrcomerc = null;
        // Each value comes from the company row only when it is positive there; otherwise the
        // Product value is used, with null read as zero. Example: company VLRCOMERC 0 and product
        // VLRCOMERC 1000 gives 1000.
        if ((prodImpEmpVO != null) && (prodImpEmpVO.asDouble("VLRCOMERC") > 0)) {
          vlrcomerc = prodImpEmpVO.asBigDecimalOrZero("VLRCOMERC");
        } else {
          vlrcomerc = prodVO.asBigDecimalOrZero("VLRCOMERC");
        }
        produto.setVlrComercializao(vlrcomerc);
        BigDecimal vlrparcimpext = null;
        if ((prodImpEmpVO != null) && (prodImpEmpVO.asDouble("VLRPARCIMPEXT") > 0)) {
          vlrparcimpext = prodImpEmpVO.asBigDecimalOrZero("VLRPARCIMPEXT");
        } else {
          vlrparcimpext = prodVO.asBigDecimalOrZero("VLRPARCIMPEXT");
        }
        produto.setVlrParcelaImportadoExterior(vlrparcimpext);

        // validarProduto does not reject a zero commercial value, so this check keeps the division
        // below from dividing by zero.
        if (vlrcomerc.doubleValue() == 0.0) {
          throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00263", new Exception("Valor da comercializa\u00E7\u00E3o n\u00E3o pode ser igual zero"));
        }
        // The value paid abroad as a percentage of the commercial value, rounded to two places:
        // 250 / 1000 = 0.25, times 100 gives 25.00; 1 / 3 gives 33.33.
        produto.setConteudoImportacao(BigDecimalUtil.getRounded(
            vlrparcimpext.divide(vlrcomerc, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));

        records5020.add(produto);

        // PENDENTE goes on the row whose VLRPARCIMPEXT was used. processarArquivo follows the same
        // rule when it writes the returned CODFCI.
        if ((prodImpEmpVO != null) && (prodImpEmpVO.asDouble("VLRPARCIMPEXT") > 0)) {
          prodImpEmpVO.setProperty("CODFCI", "PENDENTE");
          produtoImpEmpEntity.setValueObject((EntityVO) prodImpEmpVO);
        } else {
          prodVO.setProperty("CODFCI", "PENDENTE");
          produtoEntity.setValueObject((EntityVO) prodVO);
        }
      }

      // Records reach the helper only after every product has passed, so any bad product stops the
      // call before a file is generated.
      fileFCI.adicionarProdutos(records5020);

      final File arquivoGerado = fileFCI.gerarArquivo();

      // The whole file is read into a buffer sized by its length, and an empty result is rejected
      // rather than stored.
      final byte[] arquivoBytes = new byte[(int) arquivoGerado.length()];

      final FileInputStream fileInputStream = new FileInputStream(arquivoGerado);
      fileInputStream.read(arquivoBytes);
      fileInputStream.close();

      if (arquivoBytes.length == 0) {
        throw I18nServerSideBundle.buildIllegalArgumentException("arquivoGeradoEstaVazia", FichaConteudoImportacaoSPBean.class);
      }

      // The bytes are stored as a SessionFile, with the helper's file name, on the parent session
      // that MGESession.getSessaoPai returns, under the caller-supplied chaveSessaoArquivo.
      final HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
      session.setAttribute(chaveSessaoArquivo,
          SessionFile.createSessionFile(fileFCI.getFileName(), null, arquivoBytes));
    } catch (final Exception error) {
      // Any failure, including validation errors, goes with the session context to
      // SPBeanUtils.throwExceptionRollingBack. The PENDENTE updates already made in the loop
      // belong to this same failed call.
      SPBeanUtils.throwExceptionRollingBack(error, context);
    } finally {
      // The JapeSession and the JDBC wrapper are closed on every path, on success or failure.
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbcWrapper);
    }
  }

  /**
   * Collects every problem of one product into one newline-separated message and throws once, so
   * the user sees all missing fields together. The message texts come from this class's
   * server-side bundle.
   */
  private void validarProduto(final DynamicVO prodVO, final DynamicVO prodImpEmpVO) throws Exception {
    String msg = "";

    if (StringUtils.getEmptyAsNull(prodVO.asString("NCM")) == null) {
      msg += I18nServerSideBundle.getString("campoNCMdeveSerpreenchido", FichaConteudoImportacaoSPBean.class);
    } else {
      // NCM must have at least 8 characters and no dots: 84713012 passes, while 8471.30 fails on
      // both counts.
      if ((prodVO.asString("NCM").length() < 8) || prodVO.asString("NCM").contains(".")) {
        if (msg.length() > 0) {
          msg += "\n";
        }
        msg += I18nServerSideBundle.getString("campoNCMdevePossuir8caracteres", FichaConteudoImportacaoSPBean.class);
      }
    }

    if ((prodVO.asDouble("VLRCOMERC") <= 0)
        && (!((prodImpEmpVO != null) && (prodImpEmpVO.asDouble("VLRCOMERC") > 0))) && (msg.length() > 0)) {
      msg += "\n";
    }

    // The company-row escape tests VLRPARCIMPEXT, the same field used when building the record.
    if ((prodVO.asDouble("VLRPARCIMPEXT") <= 0)
        && (!((prodImpEmpVO != null) && (prodImpEmpVO.asDouble("VLRPARCIMPEXT") > 0)))) {
      if (msg.length() > 0) {
        msg += "\n";
      }
      msg += I18nServerSideBundle.getString("campoVlrParcelaImportExtObrig",
          FichaConteudoImportacaoSPBean.class);
    }

    // A non-empty message becomes error COM_E00264, which aborts the whole gerarArquivo call.
    if (msg.length() > 0) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00264", new Exception(msg));
    }
  }

  public void processarArquivo(final ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;

    try {
      hnd = JapeSession.open();
      final EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfEntity.getJdbcWrapper();

      final Element param = ctx.getRequestBody().getChild("arquivo");
      final String chaveSessao = XMLUtils.getRequiredAttributeAsString(param, "chave");
      final BigDecimal codemp = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codemp");

      final HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

      // A missing session entry fails with arquivoRetornoNaoEncontr; the entry stored under chave
      // must be a FileItem.
      final FileItem file = (FileItem) session.getAttribute(chaveSessao);

      if (file == null) {
        throw I18nServerSideBundle.buildIllegalArgumentException("arquivoRetornoNaoEncontr",
            FichaConteudoImportacaoSPBean.class);
      }

      if (!(file instanceof FileItem)) {
        throw I18nServerSideBundle.buildIllegalArgumentException("arquivoNaSessaoNaoehFileItem",
            FichaConteudoImportacaoSPBean.class);
      }

      // InputStreamReader without a charset decodes the file with the platform default encoding.
      final BufferedReader buffReader = new BufferedReader(new InputStreamReader(file.getInputStream()));

      final ArquivoFCIHelpper fileFCI = new ArquivoFCIHelpper();
      // The company header is loaded before parsing, so an unknown codemp fails before any CODFCI
      // is written.
      setarInfosEmpresaResultSet(fileFCI, codemp, jdbcWrapper);

      fileFCI.processarArquivo(buffReader);

      PersistentLocalEntity produtoImpEmpEntity = null;
      PersistentLocalEntity produtoEntity = null;
      DynamicVO prodImpEmpVO = null;
      DynamicVO prodVO = null;
      // Any failure on the company row, including a missing one or one without VLRPARCIMPEXT, falls
      // back to the Product row; a failure there aborts and rolls back everything.
      for (final ArquivoFCIHelpper.Record5020 record : fileFCI.getRecords5020()) {
        try {
          // getCodMercadoria must be numeric: a non-numeric code makes both this lookup and the
          // Product fallback fail, which aborts the call.
          produtoImpEmpEntity = dwfEntity.findEntityByPrimaryKey("EmpresaProdutoImpostos",
              new Object[] { codemp, new BigDecimal(record.getCodMercadoria()) });
          prodImpEmpVO = (DynamicVO) produtoImpEmpEntity.getValueObject();
          if (prodImpEmpVO.asDouble("VLRPARCIMPEXT") <= 0) {
            throw new Exception();
          }
          prodImpEmpVO.setProperty("CODFCI", record.getCodFCI());
          produtoImpEmpEntity.setValueObject((EntityVO) prodImpEmpVO);
        } catch (final Exception e) {
          produtoEntity = dwfEntity.findEntityByPrimaryKey("Produto",
              new Object[] { new BigDecimal(record.getCodMercadoria()) });
          prodVO = (DynamicVO) produtoEntity.getValueObject();
          prodVO.setProperty("CODFCI", record.getCodFCI());
          produtoEntity.setValueObject((EntityVO) prodVO);
        }
      }
    } catch (final Exception e) {
      SPBeanUtils.throwExceptionRollingBack(e, context);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbcWrapper);
    }
  }

  /**
   * Runs queTSIEmp.sql, loaded relative to this class, with CODEMP bound, and copies the first
   * row's company data into the helper. With no row it throws empresaNaoEncontrada naming the
   * code.
   */
  private void setarInfosEmpresaResultSet(final ArquivoFCIHelpper fileFCI, final BigDecimal codEmp,
      final JdbcWrapper jdbc) throws Exception {
    final NativeSql nativeSql = new NativeSql(jdbc);
    nativeSql.loadSql(getClass(), "queTSIEmp.sql");
    nativeSql.setNamedParameter("CODEMP", codEmp);
    final ResultSet rset = nativeSql.executeQuery();

    if (rset.next()) {
      // The address reads TIPO NOMEEND N. NUMEND  Bairro NOMEBAI. Only TIPO and NUMEND are checked
      // for null and left out when absent. A present NUMEND leaves two spaces before Bairro.
      final StringBuffer endereco = new StringBuffer();
      if (rset.getString("TIPO") != null) {
        endereco.append(rset.getString("TIPO").trim()).append(" ");
      }
      endereco.append(rset.getString("NOMEEND").trim());
      if (rset.getString("NUMEND") != null) {
        endereco.append(" N. ").append(rset.getString("NUMEND").trim()).append(" ");
      }
      endereco.append(" Bairro ").append(rset.getString("NOMEBAI").trim());

      fileFCI.setCNPJContribuinte(StringUtils.getNullAsEmpty(rset.getString("CGC").trim()));
      fileFCI.setNomeContribuinte(StringUtils.getNullAsEmpty(rset.getString("RAZAOSOCIAL").trim()));
      fileFCI.setInscricaoEstadual(StringUtils.getNullAsEmpty(rset.getString("INSCESTAD").trim()));
      fileFCI.setEndEstab(endereco.toString());
      fileFCI.setCEP(StringUtils.getNullAsEmpty(rset.getString("CEP").trim()));
      fileFCI.setMunicipio(StringUtils.getNullAsEmpty(rset.getString("NOMECID").trim()));
      fileFCI.setUF(StringUtils.getNullAsEmpty(rset.getString("UF").trim()));
    } else {
      throw I18nServerSideBundle.buildIllegalArgumentException("empresaNaoEncontrada",
          FichaConteudoImportacaoSPBean.class, new Object[] { codEmp });
    }
  }

  @Override
  public void ejbActivate() throws EJBException, RemoteException {
  }

  @Override
  public void ejbPassivate() throws EJBException, RemoteException {
  }

  @Override
  public void ejbRemove() throws EJBException, RemoteException {
  }

  /**
   * Keeps the container context for rollback on failure; the other callbacks do nothing because
   * the bean holds no other state.
   */
  @Override
  public void setSessionContext(final SessionContext context) throws EJBException, RemoteException {
    this.context = context;
  }

}
