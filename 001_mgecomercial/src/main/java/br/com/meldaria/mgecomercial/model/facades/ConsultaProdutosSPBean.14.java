package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {

    private SessionContext sessionContext;

    private String getExecutionID(JdbcWrapper jdbcWrapper) throws Exception {
        return buildIdConsulta(null);
    }

    /**
     * Returns the stock per location, control and company of each alternative product of CODPROD.
     */
    public void getEstoqueProdutosAlternativos(ServiceContext ctx)
            throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        try {

            hnd = JapeSession.open();
            // JDBC connection reuse is enabled before the wrapper is taken, so the queries share
            // the session's connection.
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

            pstm = null;
            int qtdParams = 1;

            StringBuffer regraCentral = new StringBuffer();
            Collection regraParams = new ArrayList();
            getRegraCentral(regraCentral, regraParams, "PRO");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append(" A.CODPRODALT");
            sql.append(" ,P.REFERENCIA");
            sql.append(" ,P.DESCRPROD");
            sql.append(" ,E1.CODLOCAL");
            sql.append(" ,E1.CONTROLE");
            sql.append(" ,E1.ESTOQUE");
            sql.append(" ,E1.CODEMP");
            sql.append(" FROM");
            sql.append(" TGFPAL A,");
            sql.append(" TGFPRO P,");
            sql.append(" TGFEST E1");
            sql.append(" WHERE A.CODPRODALT = P.CODPROD");
            sql.append(" AND A.CODPRODALT = E1.CODPROD");
            sql.append(" AND A.CODPROD = ?");
            // Only active stock rows are returned.
            sql.append(" AND E1.ATIVO = 'S'");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            for (int i = 1; i <= qtdParams; i++) {
                pstm.setBigDecimal(i, codProd);

                Iterator it = regraParams.iterator();
                while (it.hasNext()) {
                    pstm.setBigDecimal(i, (BigDecimal) it.next());
                }
            }

            ResultSet rs = pstm.executeQuery();

            Element produtos = new Element("produtos");

            Element produto = null;
            while (rs.next()) {
                produto = new Element("produto");
                XMLUtils.addContentElement(produto, "CODPRODALT", rs);
                XMLUtils.addContentElement(produto, "REFERENCIA", rs);
                XMLUtils.addContentElement(produto, "DESCRPROD", rs);
                XMLUtils.addContentElement(produto, "CODLOCAL", rs);
                XMLUtils.addContentElement(produto, "CONTROLE", rs);
                XMLUtils.addContentElement(produto, "ESTOQUE", rs);
                XMLUtils.addContentElement(produto, "CODEMP", rs);
                produtos.addContent(produto);
            }
            ctx.getBodyElement().addContent(produtos);
        } catch (Exception e) {
            // Every failure, including a missing required child or attribute in the request,
            // reaches the caller as MGEModelException.
            MGEModelException.throwMe(e);
        } finally {
            // The session and the wrapper are closed whether the query succeeded or not.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Lists the raw materials of a product with their mix quantity, as "componente" elements
     * inside "componentes".
     */
    public void getComponenteProdutosAlternativos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element prodComponente = XMLUtils.getRequiredChild(ctx.getRequestBody(), "componente");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(prodComponente, "CODPROD");

            pstm = null;
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            // DISTINCT removes repeated raw-material rows with the same description, quantity and
            // reference.
            sql.append(" \tDISTINCT COMP.CODMATPRIMA,");
            sql.append(" \tPRO.DESCRPROD,");
            sql.append(" \tCOMP.QTDMISTURA,");
            sql.append(" \tPRO.REFERENCIA");
            sql.append(" FROM");
            sql.append(" \tTGFPRO PRO,");
            sql.append("\tTGFICP COMP");
            sql.append(" WHERE");
            sql.append(" \tCOMP.CODPROD = ? AND");
            sql.append(" \tPRO.CODPROD = COMP.CODMATPRIMA");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
            pstm.setBigDecimal(1, codProd);

            ResultSet rs = pstm.executeQuery();

            Element componentes = new Element("componentes");

            Element componente = null;
            while (rs.next()) {
                componente = new Element("componente");
                XMLUtils.addContentElement(componente, "CODMATPRIMA", rs);
                XMLUtils.addContentElement(componente, "DESCRPROD", rs);
                XMLUtils.addContentElement(componente, "QTDMISTURA", rs);
                XMLUtils.addContentElement(componente, "REFERENCIA", rs);
                componentes.addContent(componente);
            }

            ctx.getBodyElement().addContent(componentes);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void getRegiaoDaCidade(ServiceContext ctx) throws MGEModelException {
        PreparedStatement pstm;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element cidade = XMLUtils.getRequiredChild(ctx.getRequestBody(), "cidade");
            BigDecimal codCidade = XMLUtils.getRequiredAttributeAsBigDecimal(cidade, "CODCID");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("\tCID.CODREG,");
            sql.append("\tREG.NOMEREG");
            sql.append(" FROM");
            sql.append("\tTSICID CID");
            sql.append("\tINNER JOIN TSIREG REG ON (REG.CODREG = CID.CODREG)");
            sql.append(" WHERE");
            sql.append("\tCID.CODCID = ?");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codCidade);

            ResultSet rs = pstm.executeQuery();

            // Only the first row is used. When the city is not found or has no region, no "regiao"
            // element is added.
            if (rs.next()) {
                Element regiao = new Element("regiao");
                // The region code column is sent as CODREGIAO, not under its column name CODREG.
                XMLUtils.addContentElement(regiao, "CODREGIAO", rs.getBigDecimal(1));
                XMLUtils.addContentElement(regiao, "NOMEREG", rs.getString(2));
                ctx.getBodyElement().addContent(regiao);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

    }

    /**
     * Lists open reservations of one product, restricted to the companies the user may see, sorted
     * by company, origin location, control and negotiation date.
     */
    public void getReservasProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        PreparedStatement pstm;
        // The user id is read before the try block, so a failure here is not wrapped in
        // MGEModelException.
        BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);

            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwf.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT");
            sql.append("\tITE.CODEMP,");
            sql.append("\tEMP.NOMEFANTASIA,");
            sql.append("\tITE.CONTROLE,");
            // QTD is the quantity still outstanding on the item. For example, 10 negotiated and 4
            // delivered gives 6.
            sql.append("\tITE.QTDNEG - ITE.QTDENTREGUE AS QTD,");
            sql.append("\tCAB.DTNEG,");
            sql.append("\tCAB.NUMNOTA,");
            sql.append("\tCAB.CODPARC,");
            sql.append("\tCAB.DTPREVENT,");
            sql.append("\tPAR.NOMEPARC,");
            sql.append("\tPAR.ATIVO,");
            sql.append("\tCAB.CODVEND,");
            sql.append("\tVEN.APELIDO,");
            sql.append("\tCAB.TIPMOV,");
            sql.append("\tCAB.NUNOTA,");
            sql.append("    CAB.NUMPEDIDO2,");
            sql.append("    (SELECT TGFTOP.DESCROPER");
            sql.append("       FROM TGFTOP TGFTOP");
            sql.append("      WHERE TGFTOP.DHALTER = CAB.DHTIPOPER ");
            sql.append("          AND TGFTOP.CODTIPOPER = CAB.CODTIPOPER) AS DESCROPER,");
            sql.append("     (SELECT TPD.CODTPD");
            sql.append("       FROM TGFTPD TPD");
            sql.append("\t  WHERE TPD.CODTPD = CAB.CODTPD) AS TIPOPEDIDO,");
            sql.append("     (SELECT TPD.DESCRICAO");
            sql.append("       FROM TGFTPD TPD");
            sql.append("\t  WHERE TPD.CODTPD = CAB.CODTPD) AS DESCTIPOPEDIDO");
            sql.append(" FROM");
            sql.append("\tTGFITE ITE,");
            sql.append("\tTGFCAB CAB,");
            sql.append("\tTGFPAR PAR,");
            sql.append("\tTGFVEN VEN,");
            sql.append("\tTSIEMP EMP");
            sql.append(" WHERE");
            sql.append("\tITE.CODPROD = ? AND");
            sql.append("\tITE.CODEMP = EMP.CODEMP AND");
            sql.append("\tITE.NUNOTA = CAB.NUNOTA AND");
            // Only pending items flagged as reservations are listed.
            sql.append("\tITE.PENDENTE = 'S' AND ");
            sql.append("\tITE.RESERVA = 'S' AND");
            sql.append("\tCAB.CODPARC = PAR.CODPARC AND");
            sql.append("\tCAB.CODVEND = VEN.CODVEND");

            CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsuLogado,
                    "Empresa", "ITE", "CODEMP");

            // The access filter for the logged-in user's companies is appended only when it is
            // non-empty. It must stay before ORDER BY, or the statement becomes invalid.
            if ((filtro != null) && (StringUtils.getEmptyAsNull(filtro.getWhere()) != null)) {
                sql.append(" AND ").append(filtro.getWhere());
            }

            sql.append(" ORDER BY");
            sql.append("\tITE.CODEMP,");
            sql.append("\tITE.CODLOCALORIG,");
            sql.append("\tITE.CONTROLE,");
            sql.append("\tCAB.DTNEG");

            pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());

            pstm.setBigDecimal(1, codProd);

            ResultSet rs = pstm.executeQuery();

            Element reservas = new Element("reservas");

            Element reserva = null;
            // Dates are sent as dd/MM/yyyy. A new formatter is created per call because
            // SimpleDateFormat is not thread-safe.
            SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
            while (rs.next()) {
                reserva = new Element("reserva");
                XMLUtils.addContentElement(reserva, "CODEMP", rs);
                XMLUtils.addContentElement(reserva, "NOMEFANTASIA", rs);
                XMLUtils.addContentElement(reserva, "CONTROLE", rs);
                XMLUtils.addContentElement(reserva, "QTD", rs);
                Timestamp dtNeg = rs.getTimestamp("DTNEG");
                // A null date leaves its element out instead of sending an empty value.
                if (dtNeg != null) {
                    XMLUtils.addContentElement(reserva, "DTNEG", dtFormat.format(dtNeg));
                }
                Timestamp dtPrevEnt = rs.getTimestamp("DTPREVENT");
                if (dtPrevEnt != null) {
                    XMLUtils.addContentElement(reserva, "DTPREVENT", dtFormat.format(dtPrevEnt));
                }
                XMLUtils.addContentElement(reserva, "NUMNOTA", rs);
                XMLUtils.addContentElement(reserva, "CODPARC", rs);
                XMLUtils.addContentElement(reserva, "NOMEPARC", rs);
                XMLUtils.addContentElement(reserva, "CODVEND", rs);
                XMLUtils.addContentElement(reserva, "APELIDO", rs);
                XMLUtils.addContentElement(reserva, "TIPMOV", rs);
                XMLUtils.addContentElement(reserva, "NUNOTA", rs);
                XMLUtils.addContentElement(reserva, "DESCROPER", rs);
                XMLUtils.addContentElement(reserva, "NUMPEDIDO2", rs);
                XMLUtils.addContentElement(reserva, "TIPOPEDIDO", rs);
                XMLUtils.addContentElement(reserva, "DESCTIPOPEDIDO", rs);
                reservas.addContent(reserva);
            }

            ctx.getBodyElement().addContent(reservas);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    public void ordenarProdutos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

            // The ordering element is cloned so that the stored copy has no parent. A JDOM element
            // can belong to only one parent, and the original is still attached to the request
            // document.
            Element ordenacao = (Element) XMLUtils.getRequiredChild(config, "ordenacao").clone();

            // Settings are keyed per user under "OrdenacaoCfg:" plus the client's resourceID. For
            // example, resourceID "consulta" is saved as "OrdenacaoCfg:consulta". Readers must use
            // the same prefix.
            String resourceID = new StringBuilder().append("OrdenacaoCfg:").append(XMLUtils.getRequiredAttributeAsString(config, "resourceID")).toString();

            BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            ConfigUtils.salvarConfig(codUsuLogado, resourceID, ordenacao);
        } catch (Exception e) {
            // This is the only operation here that writes. It reports failure through the session
            // context so the transaction is rolled back instead of only being wrapped.
            SPBeanUtils.throwExceptionRollingBack(e, this.sessionContext);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the display metadata for the product result panel: view mode, image and column sizes,
     * one "linha" element per configured line, and optionally cart metadata.
     */
    public Element processarConfigPainelResultado(BigDecimal codUsuLogado, String resourceID) throws Exception {
        Element config = new Element("configuracao");

        Element metadata = new Element("produtoMetadata");

        // The result panel configuration is stored per user under "PanResultCfg:" plus the
        // resourceID. When the user has none saved, the default configuration is used.
        Element configPainelResultado = ConfigUtils.getConfigAsXML(codUsuLogado, "PanResultCfg:" + resourceID);
        if (configPainelResultado == null) {
            configPainelResultado = getConfigPainelResultadoDefault();
        }

        // getStringOrEmpty makes the attribute an empty string when the configuration lacks it, so
        // the client always receives the attribute.
        config.setAttribute("MODOVISUALIZACAO", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configPainelResultado, "MODOVISUALIZACAO")));

        Element configLinhas = configPainelResultado.getChild("configLinhas");
        // Image size and column count are only sent when the configuration has a configLinhas
        // child. Otherwise the attributes are absent.
        if (configLinhas != null) {
            config.setAttribute("IMGWIDTH", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "IMGWIDTH")));
            config.setAttribute("IMGHEIGHT", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "IMGHEIGHT")));
            config.setAttribute("QTDCOLUNAS", XMLUtils.getStringOrEmpty(XMLUtils.getAttributeAsString(configLinhas, "QTDCOLUNAS")));
        }

        Collection<Collection<Element>> linhas = getConfigLinhas(configPainelResultado);
        Map<BigDecimal, Preco> precos = getConfigPrecos(configPainelResultado);
        if ((linhas != null) && (linhas.size() > 0)) {
            for (Collection<Element> linha : linhas) {
                Element linhaElem = new Element("linha");
                // localPromoElem is shared by every column of the current line. Once it is
                // non-null, the promotion-location columns are not added again. So they appear at
                // most once per line, right before the first price column that shows a promotion.
                Element localPromoElem =  null;
                for (Element coluna : linha) {
                    String tipoColuna = XMLUtils.getContentChildAsString(coluna, "TIPO");
                    String idColuna = null;
                    Element colunaPromoElem =  null;
                    Element colunaImpostoElem =  null;
                    if ("Cadastro".equals(tipoColuna)) {
                        // Registration columns are identified by field name, and all other types
                        // by their ID. For example, "Cadastro" with NOMECAMPO "DESCRPROD" gives
                        // "Cadastro_DESCRPROD", and "Preço" with ID 3 gives "Preço_3". The id is
                        // also used as the element name.
                        idColuna = new StringBuilder().append(tipoColuna).append("_").append(XMLUtils.getContentChildAsString(coluna, "NOMECAMPO")).toString();
                    } else {
                        idColuna = new StringBuilder().append(tipoColuna).append("_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                        if ("Preço".equals(tipoColuna)) {
                            // Prices are matched by the column's numeric ID. A price column with
                            // no entry in the price configuration gets neither a promotion column
                            // nor a tax column.
                            Preco preco = precos.get(XMLUtils.getContentChildAsBigDecimal(coluna, "ID"));
                            if (preco != null) {
                                if (preco.mostrarPromo) {
                                    // The id is built like the base column's id with "_PROMO_"
                                    // inserted. For example, price ID 3 gives "Preço_PROMO_3" next
                                    // to "Preço_3". The client pairs them by this pattern.
                                    String idColunaPromo = new StringBuilder().append(tipoColuna).append("_PROMO_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                                    colunaPromoElem = new Element(idColunaPromo);
                                    XMLUtils.addContentElement(colunaPromoElem, "ID", idColunaPromo);
                                    XMLUtils.addContentElement(colunaPromoElem, "TIPO", tipoColuna);
                                    XMLUtils.addContentElement(colunaPromoElem, "TYPE", "F");
                                    XMLUtils.addContentElement(colunaPromoElem, "DESCRICAO", new StringBuilder().append("Promoção ").append(XMLUtils.getContentChildAsString(coluna, "DESCRICAO")).toString());

                                    Element fontePromoElem = XMLUtils.getChild(coluna, "PROMOCAO");
                                    if (fontePromoElem != null) {
                                        addDetalhesFonte(fontePromoElem, colunaPromoElem);
                                    }

                                    // The two location columns are added to the line before the
                                    // price column that triggered them, because that column is
                                    // only added further down. Moving this block changes the
                                    // column order the client receives.
                                    if ((localPromoElem == null)&&(MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.local"))) {
                                        localPromoElem = new Element("CODLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "ID", "CODLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "TIPO", "Preço");
                                        XMLUtils.addContentElement(localPromoElem, "TYPE", "I");
                                        XMLUtils.addContentElement(localPromoElem, "DESCRICAO", "Local promoção");
                                        linhaElem.addContent(localPromoElem);

                                        // The variable is reused for the second element. This
                                        // keeps it non-null, which is what marks the line as
                                        // already having its location columns.
                                        localPromoElem = new Element("DESCRLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "ID", "DESCRLOCALPROMOCAO");
                                        XMLUtils.addContentElement(localPromoElem, "TIPO", "Preço");
                                        XMLUtils.addContentElement(localPromoElem, "TYPE", "S");
                                        XMLUtils.addContentElement(localPromoElem, "DESCRICAO", "Desc. local promoção");
                                        linhaElem.addContent(localPromoElem);
                                    }
                                }

                                if (CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos()) {
                                    // The tax column follows the same naming, so price ID 3 gives
                                    // "Preço_IMPOSTO_3". It is added whenever tax display is
                                    // enabled, independently of the promotion flag.
                                    String idColunaImp = new StringBuilder().append(tipoColuna).append("_IMPOSTO_").append(XMLUtils.getContentChildAsString(coluna, "ID")).toString();
                                    colunaImpostoElem = new Element(idColunaImp);
                                    XMLUtils.addContentElement(colunaImpostoElem, "ID", idColunaImp);
                                    XMLUtils.addContentElement(colunaImpostoElem, "TIPO", tipoColuna);
                                    XMLUtils.addContentElement(colunaImpostoElem, "TYPE", "F");
                                    XMLUtils.addContentElement(colunaImpostoElem, "DESCRICAO", XMLUtils.getContentChildAsString(coluna, "DESCRICAO"));
                                }

                            }

                        }

                    }

                    Element colunaElem = new Element(idColuna);
                    String descricao = XMLUtils.getContentChildAsString(coluna, "DESCRICAO");
                    XMLUtils.addContentElement(colunaElem, "ID", idColuna);
                    XMLUtils.addContentElement(colunaElem, "TIPO", XMLUtils.getStringOrEmpty(tipoColuna));
                    XMLUtils.addContentElement(colunaElem, "DESCRICAO", XMLUtils.getStringOrEmpty(descricao));
                    addDetalhesFonte(coluna, colunaElem);
                    linhaElem.addContent(colunaElem);

                    // The order within a line is always: base column, then its promotion column,
                    // then its tax column.
                    if (colunaPromoElem != null) {
                        linhaElem.addContent(colunaPromoElem);
                    }
                    if (colunaImpostoElem != null) {
                        linhaElem.addContent(colunaImpostoElem);
                    }
                }

                metadata.addContent(linhaElem);
            }
        } else {
            // An empty or missing set of lines still produces one default line, so the metadata is
            // never empty.
            metadata.addContent(buildLinhaPainelResultadoDefault());
        }
        config.addContent(metadata);

        // Cart metadata is only sent when the additional cart fields parameter is on. Its two
        // field lists come from separate parameters.
        if (MGECoreParameter.getParameterAsBoolean("mgecom.usa.campos.adicionais.carrinho")) {
            Element carrinhoMetadata = new Element("carrinhoMetadata");
            carrinhoMetadata.addContent(gerarMetaDadosCarrinhoElementosAdicionais("carrinho", "Carrinho",
                    MGECoreParameter.getParameterAsString("mgecom.campos.farol.carrinho")));

            carrinhoMetadata.addContent(gerarMetaDadosCarrinhoElementosAdicionais("totalizador", "TotalizadorAdicional",
                    MGECoreParameter.getParameterAsString("mgecom.campos.farol.tot.carrinho")));

            config.addContent(carrinhoMetadata);
        }

        return config;
    }

    /**
     * Price display settings keyed by id. mostrarPromo controls whether a promotion column is
     * emitted for the price.
     */
    private class Preco {

        BigDecimal id;
        BigDecimal multiplicador;
        BigDecimal tabEspecifica;
        String descrTabEspecifica;
        String descricao;
        BigDecimal codTabPreco;
        boolean mostrarPromo;
    }
}
