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
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {

    public static class CodigoBarraComposto {
        private String codigoBarra;
        private String controle;

        public String getCodigoBarra() {
            return codigoBarra;
        }

        public void setCodigoBarra(String codigoBarra) {
            this.codigoBarra = codigoBarra;
        }

        public String getControle() {
            return controle;
        }

        public void setControle(String controle) {
            this.controle = controle;
        }
    }

    /**
     * Returns the SEQUENCIA of the invoice item for this product and control. It returns 1 when no
     * row matches, and 0 when the row's sequence is null. Only the first row is read if several
     * match. The controle argument is compared against CONTROLE with nulls turned into a single
     * space, so callers must pass " " for blank control.
     */
    private BigDecimal getSequencia(BigDecimal nuNota, String controle, BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ONE;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SEQUENCIA FROM ");
            sql.appendSql("\t\t  TGFITE ");
            sql.appendSql(" WHERE NUNOTA = :NUNOTA ");
            sql.appendSql("   AND CODPROD = :CODPROD ");
            sql.appendSql("   AND nullValue(CONTROLE, ' ') = :CONTROLE");
            sql.setNamedParameter("NUNOTA", nuNota);
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("CONTROLE", controle);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Adds an <identificadores> child listing the identifiers already read for this product in the
     * conference. The element is added only if at least one row exists, so the client can treat
     * its absence as "none".
     */
    private void addIdentificadoresUsados(JdbcWrapper jdbc, Element root, BigDecimal codProd, BigDecimal numConferencia)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql(" SELECT TGFIDPC.IDENTIFICADOR FROM ");
            sql.appendSql("     TGFCOI2 ");
            sql.appendSql("     INNER JOIN TGFIDPC ON TGFIDPC.NUCONF = TGFCOI2.NUCONF AND TGFIDPC.SEQCONF = TGFCOI2.SEQCONF ");
            sql.appendSql(" WHERE ");
            sql.appendSql("     TGFCOI2.NUCONF = :NUCONF ");
            sql.appendSql("     AND TGFCOI2.CODPROD = :CODPROD ");
            sql.setNamedParameter("CODPROD", codProd);
            sql.setNamedParameter("NUCONF", numConferencia);

            Element identElem = new Element("identificadores");
            ResultSet rs = sql.executeQuery();
            boolean hasID = false;
            while (rs.next()) {
                XMLUtils.addContentElement(identElem, "identificador", rs.getString("IDENTIFICADOR"));
                hasID = true;
            }

            if (hasID) {
                root.addContent(identElem);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    public void getProduto(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
            String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
            String strControle = XMLUtils.getAttributeAsString(param, "controle");
            boolean buscaOutrasInfo = "S".equals(XMLUtils.getAttributeAsString(param, "buscaOutrasInfo"));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            String parameterValue = StringUtils
                    .getEmptyAsNull((String) MGECoreParameter.getParameter("com.formatacao.codbarra"));
            boolean parametrosCodigoBarraComposto = MGECoreParameter
                    .getParameterAsBoolean("com.permite.composicao.conferencia.codigo.barra.entrada");
            boolean usaCodBarraComposto = StringUtils.getEmptyAsNull(MGECoreParameter
                    .getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto")) != null;
            ConferenciaHelper.InfoProdutoConferencia inf = null;

            ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);
            DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();

            // formatação para o caso digitado código junto com o sequencial
            if (configConferenciaVO.asBoolean("USASEQCODBAR")
                    && !StringUtils.isEmpty(configConferenciaVO.asString("SEPSEQCODBAR"))) {
                String separator = configConferenciaVO.asString("SEPSEQCODBAR");
                int index = strCodBarra.indexOf(separator);

                if (index > -1) {
                    strCodBarra = strCodBarra.substring(0, index);
                }
            }

            boolean processouCodigoBarrasComposto = false;
            // Composite barcodes are only tried when both the permission parameter is on and a
            // procedure name is configured. If getCodigoBarraComposto returns null, the code falls
            // through to the ordinary lookups below.
            if (parametrosCodigoBarraComposto && usaCodBarraComposto) {
                CodigoBarraComposto bar = getCodigoBarraComposto(strCodBarra);
                if (bar != null) {
                    processouCodigoBarrasComposto = true;
                    inf = conferenHelper.getInfoProduto(bar.codigoBarra, bar.controle);
                }
            }
            // Only one lookup path feeds inf. These branches run only when the composite path did
            // not produce a result.
            if (!processouCodigoBarrasComposto) {
                // Trata o código de barras autogerado das grades começando com 2.
                if (parameterValue != null) {
                    boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter
                            .getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");
                    // charAt(0) requires a non-empty code. An empty codBarra, or one left empty
                    // after the separator cut, throws StringIndexOutOfBoundsException here, and
                    // that surfaces as an MGEModelException.
                    if (formatacaoCodbarraIniciandoCom2 && '2' == strCodBarra.charAt(0)) {
                        boolean usaCodBarraConferencia = MGECoreParameter
                                .getParameterAsBoolean("com.conferencia.codigo.barra2");
                        if (usaCodBarraConferencia) {
                            // Errors from the direct lookup are swallowed on purpose so that inf
                            // stays null and the grid-barcode parsing below is tried instead.
                            try {
                                inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                            } catch (Exception ignored) {
                                // se houver algum problema vamos alterar o código de barras para realizar a
                                // busca
                            }
                        }

                        /*
                         * É possível que o código de barras do produto realmente comece com 2, e neste
                         * caso precisariamos tratar o código de barras para não dá erro.
                         */
                        if (inf == null) {
                            BigDecimal codProd = null;

                            try {
                                // The code is parsed as a generated grid barcode to get CODPROD.
                                // strControle is turned into a timestamp for the parser.
                                LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfEntityFacade);
                                Map<String, Object> result = processador.parseCodigoBarras(strCodBarra,
                                        TimeUtils.buildTimestamp(strControle));

                                codProd = (BigDecimal) result.get("CODPROD");
                                // A missing controle is sent as a single space. This matches how
                                // blank lot control is stored and compared, as in the
                                // nullValue(CONTROLE, ' ') filter in getSequencia.
                                String controle = strControle == null ? " " : strControle;

                                inf = conferenHelper.getInfosProduto(codProd, BigDecimal.ZERO, controle);
                            } catch (LancadorItensCodigoBarrasHelper.MalformedBarcode e) {
                                inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                            } catch (Exception ex) {
                                throw ex;
                            }

                        }
                    } else {
                        inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                    }
                } else {
                    inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
                }
            }

            // Every branch above assigns inf or throws. It is checked here because a lookup may
            // return info with no product.
            if (inf.codProd == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00030", new Exception(
                        "Não foi encontrado produto com o código de barras: " + strCodBarra));
            }

            DynamicVO produtoVO = null;
            try {
                // inf.codProd comes from the barcode tables. A product missing from the registry
                // is reported separately from an unknown barcode.
                produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                        new Object[] { inf.codProd });
            } catch (FinderException fe) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00031", new Exception(String.format(
                        "Não foi encontrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
            }

            String codVol = inf.codVol;
            // The unit from the barcode wins. The product's default unit is used only when the
            // barcode did not carry one.
            if (codVol == null) {
                codVol = produtoVO.asString("CODVOL");
            }

            // Lot-control fields are sent only when the client asks for them and the global
            // control parameter is on.
            if (buscaOutrasInfo && MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tipContest", produtoVO.asString("TIPCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "listContest", produtoVO.asString("LISCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "titContest", produtoVO.asString("TITCONTEST"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "referencia", produtoVO.asString("REFERENCIA"));
            }

            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", inf.codProd.toString());
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "tipoContagem", produtoVO.asString("TIPOCONTAGEM"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "aferidoPelaBalanca",
                    this.aferidoPelaBalanca(configConferenciaVO, codVol));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "ignoraLote",
                    configConferenciaVO.asBoolean("IGNORACONTROLELOTE"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "decVlr", produtoVO.asInt("DECVLR"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "decQtd", produtoVO.asInt("DECQTD"));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes only the rows flagged as copies (COPIA = 'S') for this conference, product and
     * control. The control value is trimmed the same way stock control is stored so that the
     * equality filter matches.
     */
    private void removerCopiasDetalhesConferencia(BigDecimal numConferencia, BigDecimal codProd, String controle,
            EntityFacade dwfEntityFacade) throws Exception {
        dwfEntityFacade.removeByCriteria(new FinderWrapper("DetalhesConferencia",
                "this.COPIA = 'S' AND this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ?",
                new Object[] { numConferencia, codProd, ComercialUtils.trimControleEstoque(controle) }));
    }

    /**
     * Adds qtdConf of the conferred item to a volume and reports the volume used in the
     * volumeAtual attribute. When no volume number is given, or the given one does not exist, a
     * new volume is created with the next ORDEM. That means the returned volume number may differ
     * from the one requested.
     */
    private void atualizaVolumes(Element bodyElement, DynamicVO itemConferenciaVO, BigDecimal nroVolume, BigDecimal qtdConf)
            throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO volumeVO = null;
        BigDecimal nroConferencia = itemConferenciaVO.asBigDecimal("NUCONF");
        // Sem volume informado, cria um novo volume com a próxima ordem
        if (nroVolume == null) {
            // getProximaOrdem uses its own JDBC session, so two concurrent callers can get the
            // same ORDEM.
            nroVolume = this.getProximaOrdem(nroConferencia);
            volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
            volumeVO.setProperty("NUCONF", nroConferencia);
            volumeVO.setProperty("ORDEM", nroVolume);
            PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia",
                    (EntityVO) volumeVO);
            volumeVO = (DynamicVO) persistentVolume.getValueObject();
        } else {
            Collection volumes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia",
                    "this.NUCONF = ? AND this.ORDEM = ? ", new Object[] { nroConferencia, nroVolume }));
            if (volumes.isEmpty()) {
                nroVolume = this.getProximaOrdem(nroConferencia);
                volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
                volumeVO.setProperty("NUCONF", nroConferencia);
                volumeVO.setProperty("ORDEM", nroVolume);
                PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia",
                        (EntityVO) volumeVO);
                volumeVO = (DynamicVO) persistentVolume.getValueObject();
            } else {
                volumeVO = (DynamicVO) volumes.iterator().next();
            }
        }

        // The item line inside a volume is keyed by barcode, product, control and unit. The same
        // product read with another barcode or unit gets its own line.
        Collection itensVolume = dwfEntityFacade
                .findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia",
                        "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
                        new Object[] { nroConferencia, volumeVO.asBigDecimal("SEQVOL"),
                                itemConferenciaVO.asString("CODBARRA"), itemConferenciaVO.asBigDecimal("CODPROD"),
                                itemConferenciaVO.asString("CONTROLE"), itemConferenciaVO.asString("CODVOL") }));

        this.incluirAtualizarItemVolume(itensVolume, volumeVO, itemConferenciaVO.asString("CODBARRA"),
                itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CODVOL"),
                itemConferenciaVO.asString("CONTROLE"), qtdConf);

        bodyElement.setAttribute("volumeAtual", nroVolume.toString());
    }

    /**
     * Creates the volume item line on first read, otherwise accumulates. Only the first match is
     * updated if several exist. QTDVOLPAD is always recomputed from the total, not the increment.
     * For example, an existing QTD of 4 plus qtdConf 2 recomputes from 6.
     */
    private void incluirAtualizarItemVolume(Collection itensVolume, DynamicVO volumeVO, String strCodBarras,
            BigDecimal codProd, String codVol, String controle, BigDecimal qtdConf) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // O item do volume ainda não existe
        if (itensVolume.isEmpty()) {
            DynamicVO itemVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemVolumeConferencia");
            itemVolumeVO.setProperty("NUCONF", volumeVO.asBigDecimal("NUCONF"));
            itemVolumeVO.setProperty("SEQVOL", volumeVO.asBigDecimal("SEQVOL"));
            itemVolumeVO.setProperty("CODBARRA", strCodBarras);
            itemVolumeVO.setProperty("CODPROD", codProd);
            itemVolumeVO.setProperty("CODVOL", codVol);
            itemVolumeVO.setProperty("CONTROLE", controle);
            itemVolumeVO.setProperty("IMPRIMEAUTO", "S");
            itemVolumeVO.setProperty("QTD", qtdConf);
            itemVolumeVO.setProperty("QTDVOLPAD", ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, qtdConf));
            dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO) itemVolumeVO);
        } else { // Tem que atualizar a quantidade
            PersistentLocalEntity persistentItemVolume = (PersistentLocalEntity) itensVolume.iterator().next();
            DynamicVO itemVolumeVO = (DynamicVO) persistentItemVolume.getValueObject();
            itemVolumeVO.setProperty("QTD", itemVolumeVO.asBigDecimalOrZero("QTD").add(qtdConf));
            itemVolumeVO.setProperty("QTDVOLPAD",
                    ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, itemVolumeVO.asBigDecimalOrZero("QTD")));
            persistentItemVolume.setValueObject((EntityVO) itemVolumeVO);
        }
    }

    /**
     * Next volume order for the conference: MAX(ORDEM) + 1, or 1 when there are no volumes, since
     * MAX gives NULL and that is read as zero.
     */
    private BigDecimal getProximaOrdem(BigDecimal nuConf) throws Exception {
        JdbcWrapper jdbc = null;
        BigDecimal result = BigDecimal.ONE;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(ORDEM) FROM TGFVCF WHERE NUCONF = ?");
            sql.addParameter(nuConf);
            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)).add(BigDecimal.ONE);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Builds the <unidadesMovimentacao> list and marks the unit equal to codUMASelecionada as
     * selected. Codes are compared as strings from BigDecimal.toString, so scale matters: "1" does
     * not match "1.0". A null codUMASelecionada throws here. The product's quantity decimals are
     * appended as a final <decimais> child.
     */
    private static Element buildUnidadesMovimetacaoArmazenagemXML(Collection<Map<String, String>> pumas,
            BigDecimal codUMASelecionada, BigDecimal decimaisProd) throws Exception {
        Element unidadesMovimentacao = new Element("unidadesMovimentacao");
        for (Map<String, String> puma : pumas) {
            Element unidade = new Element("unidade");
            XMLUtils.addAttributeElement(unidade, "CODUMA", puma.get("CODUMA"));
            XMLUtils.addAttributeElement(unidade, "DESCRUMA", puma.get("DESCRUMA"));
            XMLUtils.addAttributeElement(unidade, "PESO", puma.get("PESO"));
            XMLUtils.addAttributeElement(unidade, "CODVOL", puma.get("CODVOL"));
            XMLUtils.addAttributeElement(unidade, "PADRAO", puma.get("PADRAO"));
            if (puma.get("CODUMA").equals(codUMASelecionada.toString())) {
                XMLUtils.addAttributeElement(unidade, "selecionada", "true");
            }
            unidadesMovimentacao.addContent(unidade);
        }

        Element decimaisQtd = new Element("decimais");
        XMLUtils.addAttributeElement(decimaisQtd, "DECQTD", decimaisProd);

        unidadesMovimentacao.addContent(decimaisQtd);
        return unidadesMovimentacao;
    }

    /**
     * Lists the movement/storage units linked to the product. Null text columns become empty
     * strings. A null CODUMA or PESO throws a NullPointerException when it is converted to a
     * string.
     */
    private static Collection<Map<String, String>> getUnidadesMovimetacaoArmazenagem(BigDecimal codProd)
            throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT UMA.CODUMA ");
            sql.appendSql("      , UMA.DESCRUMA ");
            sql.appendSql("      , UMA.PESO ");
            sql.appendSql("      , PUMA.CODVOL ");
            sql.appendSql("      , PUMA.PADRAO ");
            sql.appendSql(" FROM TGFUMA UMA ");
            sql.appendSql("    , TGFPUMA PUMA");
            sql.appendSql(" WHERE UMA.CODUMA = PUMA.CODUMA");
            sql.appendSql(" AND\t  PUMA.CODPROD = :CODPROD");
            sql.setNamedParameter("CODPROD", codProd);
            ResultSet rs = sql.executeQuery();
            Collection<Map<String, String>> pumas = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> puma = new HashMap<>();
                puma.put("CODUMA", rs.getBigDecimal("CODUMA").toString());
                puma.put("DESCRUMA", StringUtils.getNullAsEmpty(rs.getString("DESCRUMA")));
                puma.put("PESO", rs.getBigDecimal("PESO").toString());
                puma.put("CODVOL", StringUtils.getNullAsEmpty(rs.getString("CODVOL")));
                puma.put("PADRAO", StringUtils.getNullAsEmpty(rs.getString("PADRAO")));
                pumas.add(puma);
            }
            // The statement and session are released in finally even if reading fails. This close
            // only frees the result set early.
            rs.close();
            return pumas;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
