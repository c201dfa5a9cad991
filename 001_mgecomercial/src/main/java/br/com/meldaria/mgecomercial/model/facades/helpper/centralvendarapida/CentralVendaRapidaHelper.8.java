package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import org.jdom.Element;

public class CentralVendaRapidaHelper {

	private static final Map<String, String> DE_PARA_TABELAS_LIBERACAO = new HashMap<>();

	private static final DecimalFormat dFormat;

	private EntityFacade dwfFacade;
	private Element criterio;
	private ServiceContext ctx;

	/**
	 * Builds one "estoque" element from the current row, or returns null when a filter rejects it.
	 * It also adds the row's quantities to totalizadores and binds row values on
	 * queWmsEstDisponivel.
	 */
	private static Element buildEstoqueElem(ResultSet rs, NativeSql queWmsEstDisponivel, DetalhesEstoqueParam detEstParam, TotalizadoresEstoque totalizadores) throws Exception {
		Element estoque = new Element("estoque");

		BigDecimal qtdEstoque = rs.getBigDecimal("ESTOQUE");
		if (qtdEstoque == null) {
			qtdEstoque = BigDecimal.ZERO;
		}
		BigDecimal qtdReservado = rs.getBigDecimal("RESERVADO");
		if (qtdReservado == null) {
			qtdReservado = BigDecimal.ZERO;
		}
		BigDecimal qtdWmsBloqueado = rs.getBigDecimal("WMSBLOQUEADO");
		if (qtdWmsBloqueado == null) {
			qtdWmsBloqueado = BigDecimal.ZERO;
		}
		if (detEstParam.getCodVol() != null) {
			String divideMult = rs.getString("DIVIDEMULTIPLICA");
			BigDecimal quantidade = rs.getBigDecimal("QUANTIDADE");
			// A missing conversion factor counts as 1, so the quantities pass through unchanged
			// instead of failing on null.
			if (quantidade == null) {
				quantidade = BigDecimal.ONE;
			}

			StringBuffer campoVolume = new StringBuffer();
			// "D" multiplies and "M" divides each of the three quantities by the unit's
			// QUANTIDADE. Any other value leaves them in the base unit, and VOLUME is written
			// empty.
			if ("D".equals(divideMult)) {
				qtdEstoque = qtdEstoque.multiply(quantidade);
				// Only the reserved quantity is rounded here, to the decimals set for alternative
				// units. Stock and WMS-blocked keep full precision.
				qtdReservado = BigDecimalUtil.getRounded(qtdReservado.multiply(quantidade), UnidadeProdutoUtils.getDecimaisVOA());
				qtdWmsBloqueado = qtdWmsBloqueado.multiply(quantidade);
				campoVolume.append(rs.getString("CODVOLPADRAO")).append(" contendo ").append(quantidade);
				campoVolume.append(" ").append(rs.getString("CODVOLALT"));
			} else if ("M".equals(divideMult)) {
				// "M" path divides with 2 decimal places rounding up, e.g. 10 / 3 gives 3.34. Low
				// stock is therefore never shown below its real converted amount.
				qtdEstoque = qtdEstoque.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				qtdReservado = qtdReservado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				qtdWmsBloqueado = qtdWmsBloqueado.divide(quantidade, 2, BigDecimal.ROUND_CEILING);
				campoVolume.append(rs.getString("CODVOLALT")).append(" contendo ").append(quantidade);
				campoVolume.append(" ").append(rs.getString("CODVOLPADRAO"));
			}

			XMLUtils.addContentElement(estoque, "VOLUME", campoVolume.toString());
		}

		// The filters run after unit conversion and before any element is filled. A filtered row
		// returns null and adds nothing to the totals.
		if (detEstParam.isEstDispoMaiorZero() && (qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado)).doubleValue() <= 0) {
			return null;
		}

		if (detEstParam.isEstMaiorZero() && qtdEstoque.doubleValue() <= 0) {
			return null;
		}

		XMLUtils.addContentElement(estoque, "TIPO", rs);

		XMLUtils.addContentElement(estoque, "PODER", rs);

		XMLUtils.addContentElement(estoque, "CODBARRA", rs);

		XMLUtils.addContentElement(estoque, "STATUSLOTE", rs);

		Timestamp dtFab = rs.getTimestamp("DTFABRICACAO");
		if (dtFab != null) {
			Element dtFabElem = new Element("DTFABRICACAO");
			dtFabElem.setText(TimeUtils.formataDDMMYYYY(dtFab));
			estoque.addContent(dtFabElem);
		}

		BigDecimal qtdDiasVenc = BigDecimal.ZERO;
		Timestamp dtVal = rs.getTimestamp("DTVAL");
		if (dtVal != null) {
			Element dtValElem = new Element("DTVAL");
			dtValElem.setText(TimeUtils.formataDDMMYYYY(dtVal));
			estoque.addContent(dtValElem);

			// Days to expiry are counted from now to the validity date. The value stays 0 when the
			// row has no DTVAL.
			qtdDiasVenc = new BigDecimal(TimeUtils.getDifference(dtVal, TimeUtils.getNow(), false));
		}

		XMLUtils.addContentElement(estoque, "QTDDIASVENC", qtdDiasVenc);

		// Summed group takes priority over per-company display. Each branch binds CODEMP on the
		// WMS query from its own column, so the later WMS lookup sees this row's company.
		if (detEstParam.isConsGrupoSoma()) {
			XMLUtils.addContentElement(estoque, "EMPSOMA", rs);
			queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("EMPSOMA"));
		} else if (detEstParam.isMostrarEstPorEmp()) {
			XMLUtils.addContentElement(estoque, "CODEMP", rs);
			XMLUtils.addContentElement(estoque, "NOMEFANTASIA", rs);

			queWmsEstDisponivel.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
		}
		if (detEstParam.isMostrarEstPorParc()) {
			XMLUtils.addContentElement(estoque, "CODPARC", rs);
			XMLUtils.addContentElement(estoque, "NOMEPARC", rs);
		}
		if (detEstParam.isMostrarLocal()) {
			XMLUtils.addContentElement(estoque, "CODLOCAL", rs);
			XMLUtils.addContentElement(estoque, "DESCRLOCAL", rs);

			queWmsEstDisponivel.setNamedParameter("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
		}
		if (detEstParam.isMostrarControle()) {
			// Recupera o controle sem os espaços
			XMLUtils.addContentElement(estoque, "CONTROLE", ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
			// The WMS query is bound with the trimmed control, the same value shown in CONTROLE.
			queWmsEstDisponivel.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));

			if (CollectionUtils.isNotEmpty(detEstParam.getDimensoesGrade())) {
				String controle = rs.getString("CONTROLE");
				if (StringUtils.getEmptyAsNull(controle) != null) {
					// The control is read as "attr:var/attr:var". The i-th segment is matched to
					// the i-th grid dimension. A control with a single segment produces no
					// dimension elements.
					String[] dimensoes = controle.trim().split("/");
					if (dimensoes.length > 1) {
						int i = 0;

						for (DynamicVO dimensaoGradeVO : detEstParam.getDimensoesGrade()) {
							Collection<DynamicVO> variacaoGrade = dimensaoGradeVO.asCollection("VariacaoDimensaoGrade");
							String variacao = "";
							// A missing segment, or one without ":", leaves variacao empty, so
							// that dimension matches only an empty ABVVAR.
							if (i < dimensoes.length && dimensoes[i].split(":").length > 1) {
								variacao = dimensoes[i].split(":")[1];
							}

							for (DynamicVO variacaoDimensaoGradeVO : variacaoGrade) {
								if (variacao.equals(variacaoDimensaoGradeVO.asString("ABVVAR"))) {
									XMLUtils.addContentElement(estoque, dimensaoGradeVO.asString("NOMEATB"), variacaoDimensaoGradeVO.asString("NOMVAR"));
									break;
								}
							}
							i++;
						}

					}
				}
			}
		}

		for (FieldMetadata campo : detEstParam.getCamposAdicionaisEstoque()) {
			// Fields of type "B" are skipped and never get an element.
			if ("B".equals(campo.getUserType())) {
				continue;
			}
			String value = null;
			String fieldName = campo.getName();
			String type = campo.getUserType();

			if (rs.getObject(fieldName) != null) {
				if ("T-I-F".indexOf(type) > -1) {
					value = StringUtils.getNullAsEmpty(rs.getBigDecimal(fieldName));
				} else if ("D".equals(type)) {
					value = TimeUtils.formataDDMMYYYY(rs.getTimestamp(fieldName));
				} else if ("H".equals(type)) {
					value = TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp(fieldName));
				} else {
					value = rs.getString(fieldName);
				}
			}
			XMLUtils.addContentElement(estoque, fieldName, StringUtils.getNullAsEmpty(value));
		}

		// Totals collect the converted quantities before any display rounding.
		totalizadores.addQtdTotalEst(qtdEstoque);
		totalizadores.addQtdTotalRes(qtdReservado);
		totalizadores.addQtdTotalWmsBloqueado(qtdWmsBloqueado);

		// Under this parameter, stock and reserved are written unrounded. Otherwise they are
		// rounded to the product's DECQTD. WMSBLOQUEADO is always written as is.
		if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
			XMLUtils.addContentElement(estoque, "ESTOQUE", qtdEstoque);
			XMLUtils.addContentElement(estoque, "RESERVADO", qtdReservado);
		} else {
			XMLUtils.addContentElement(estoque, "ESTOQUE", BigDecimalUtil.getRounded(qtdEstoque, detEstParam.getProdVO().asInt("DECQTD")));
			XMLUtils.addContentElement(estoque, "RESERVADO", BigDecimalUtil.getRounded(qtdReservado, detEstParam.getProdVO().asInt("DECQTD")));
		}

		XMLUtils.addContentElement(estoque, "WMSBLOQUEADO", qtdWmsBloqueado);

		BigDecimal qtdEstDocaWms = BigDecimal.ZERO;
		if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
			BigDecimal codEmp = null;
			if (detEstParam.isConsGrupoSoma()) {
				codEmp = rs.getBigDecimal("EMPSOMA");
			} else if (detEstParam.isMostrarEstPorEmp()) {
				codEmp = rs.getBigDecimal("CODEMP");
			}

			// Without control or local display, the dock lookup gets a single space as control and
			// 0 as local. codEmp stays null when neither company mode is on.
			qtdEstDocaWms = WmsHelper.getEstoqueDocasEntradaPorProduto(detEstParam.getCodProd(), detEstParam.isMostrarControle() ? rs.getString("CONTROLE") : " ",
					detEstParam.isMostrarLocal() ? rs.getBigDecimal("CODLOCAL") : BigDecimal.ZERO, codEmp);

			totalizadores.addQtdTotalEstDocaWms(qtdEstDocaWms);
			XMLUtils.addContentElement(estoque, "ESTDOCAWMS", qtdEstDocaWms);
		}
		if (MGECoreParameter.getParameterAsBoolean("ignorar.decimais.quantidade.destalhes.consulta.produtos")) {
			// Available = stock - reserved - WMS-blocked - dock stock. Example: 100 - 20 - 5 - 10
			// = 65. Dock stock is 0 unless the dock parameter is on.
			XMLUtils.addContentElement(estoque, "DISPONIVEL",
					qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms).toString());
		} else {
			XMLUtils.addContentElement(estoque, "DISPONIVEL", BigDecimalUtil
					.getRounded(qtdEstoque.subtract(qtdReservado).subtract(qtdWmsBloqueado).subtract(qtdEstDocaWms), detEstParam.getProdVO().asInt("DECQTD")).toString());
		}

		// The WMS query uses the parameters bound earlier for this row. With an alternative unit
		// set, the result is converted from the product's base unit into it.
		if (detEstParam.isTemWMS()) {
			ResultSet rsWmsEstDisponivel = null;
			BigDecimal wmsEstDisponivel = BigDecimal.ZERO;
			try {
				rsWmsEstDisponivel = queWmsEstDisponivel.executeQuery();
				if (rsWmsEstDisponivel.next()) {
					wmsEstDisponivel = rsWmsEstDisponivel.getBigDecimal("WMSESTDISPONIVEL");
					if (detEstParam.getCodVol() != null) {
						ProdutoVO produtoVO = (ProdutoVO) detEstParam.getDwfFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { detEstParam.getCodProd() }, ProdutoVO.class);
						wmsEstDisponivel = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, wmsEstDisponivel, produtoVO.getCODVOL(), detEstParam.getCodVol());
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsWmsEstDisponivel);
			}
			XMLUtils.addContentElement(estoque, "WMSESTDISPONIVEL", wmsEstDisponivel);
		}

		return estoque;
	}

	/**
	 * Reads VALOR as the origin product and CODEMP from criterio. Writes one "produto" per
	 * suggestion row to the response body. Product columns get the "Produto." prefix, the rest are
	 * written formatted.
	 */
	public void consultarProdutosSugeridos(JdbcWrapper jdbcWrapper) throws Exception {

		NativeSql queProdSugerido = null;
		ResultSet rs = null;

		try {
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(criterio, "VALOR");
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(criterio, "CODEMP");
			queProdSugerido = getQueryProdutoSugerido(jdbcWrapper, codProd);
			Element produtos = new Element("produtos");
			rs = queProdSugerido.executeQuery();
			ResultSetMetaData rsM = rs.getMetaData();

			while (rs.next()) {
				Element produto = new Element("produto");
				fillProdutoOthersFields(rs, produto);
				for (int i = 1; i <= rsM.getColumnCount(); i++) {
					String fieldName = rsM.getColumnName(i);

					if (fieldsProduto.contains(fieldName)) {
						Object value = rs.getObject(fieldName);
						XMLUtils.addContentElement(produto, "Produto." + fieldName, value);

						if ("CODPROD".equals(fieldName)) {
							Map<String, Object> config = new HashMap<>();
							config.put("CODEMP", codEmp);
							config.put("CODPROD", rs.getBigDecimal("CODPROD"));
							// The balance is taken over all controls and locals of the company,
							// with location and control validation off.
							config.put("CONTROLE", "");
							config.put("CODLOCAL", BigDecimal.ZERO);
							config.put("VALIDAESTLOCAL", false);
							config.put("VALIDAESTCONTROLE", false);
							BigDecimal estoque = ComercialUtils.getSaldoProduto(config, jdbcWrapper);
							XMLUtils.addContentElement(produto, "Produto.ESTOQUE", dFormat.format(estoque));
						}

					} else {
						Object value = rs.getObject(fieldName);
						XMLUtils.addFormatedContentElement(produto, fieldName, value, false);
					}
				}
				produtos.addContent(produto);
			}
			ctx.getBodyElement().addContent(produtos);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queProdSugerido);
		}
	}

	/**
	 * A suggestion applies when its origin is the product itself (TIPORIG 'P') or the product's
	 * group (TIPORIG 'G'). The LEFT JOIN keeps suggestions whose product row is missing.
	 */
	private NativeSql getQueryProdutoSugerido(JdbcWrapper jdbcWrapper, BigDecimal codProd) throws Exception {
		NativeSql queProdSugerido = new NativeSql(jdbcWrapper);
		Collection<String> fieldsProduto = Arrays.asList("CODPROD", "DESCRPROD", "ATIVO", "USOPROD", "CODGRUPOPROD", "CODVOL", "REFERENCIA", "LOCALIZACAO", "PESOBRUTO", "PESOLIQ",
				"DESCMAX", "CODMOEDA", "DECVLR", "DECQTD", "USALOCAL", "CODLOCALPADRAO", "TIPCONTEST", "AGRUPMIN");

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append("    TGFVCS.CODORIG, TGFVCS.CODPRODSUG, TGFVCS.MULTQTD, TGFVCS.QTDSUGERIDA, TGFVCS.TIPORIG, ");
		appendFields(sql, fieldsProduto, "TGFPRO", null);
		// Extra columns follow the fixed list directly, so every append there starts with ", ".
		resolveCamposAdicionaisProdutoSugerido(dwfFacade, sql, "TGFVCS");
		sql.append(" FROM TGFVCS TGFVCS");
		sql.append("    LEFT JOIN TGFPRO TGFPRO ON(TGFVCS.CODPRODSUG = TGFPRO.CODPROD)");
		sql.append(" WHERE ((EXISTS ");
		sql.append("          (SELECT 1 FROM TGFPRO PROD WHERE PROD.CODPROD = ? ");
		sql.append("\t\t\tAND ((TGFVCS.TIPORIG = 'P' AND PROD.CODPROD = TGFVCS.CODORIG) OR  (TGFVCS.TIPORIG = 'G' AND PROD.CODGRUPOPROD = TGFVCS.CODORIG)))))");
		queProdSugerido.appendSql(sql.toString());
		queProdSugerido.addParameter(codProd);

		return queProdSugerido;
	}

	/**
	 * Writes the fields comma-separated, each prefixed with "alias." and aliased as prefix+field
	 * when those are given.
	 */
	private void appendFields(StringBuffer sql, Collection<String> fields, String alias, String preFixoApelido) throws Exception {
		Iterator<String> it = fields.iterator();
		while (it.hasNext()) {
			String field = it.next();
			if (StringUtils.getEmptyAsNull(alias) != null) {
				sql.append(alias).append(".");
			}
			sql.append(field);
			if (StringUtils.getEmptyAsNull(preFixoApelido) != null) {
				sql.append(" AS ").append(preFixoApelido).append(field);
			}
			if (it.hasNext()) {
				sql.append(", ");
			}
		}
	}

	private void resolveCamposAdicionaisProdutoSugerido(EntityFacade dwfFacade, StringBuffer sql, String alias) throws Exception {
		EntityDAO dao = dwfFacade.getDAOInstance("VendaCasada");
		Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
		Iterator<Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();

		while (it.hasNext()) {
			Entry<String, EntityPropertyDescriptor> entry = it.next();
			String fieldName = entry.getKey();
			EntityPropertyDescriptor epd = entry.getValue();
			Map fieldInfo = (Map) epd.getField().getUserObject();

			// Only fields flagged adicional = "S" are added. Expression fields have TGFVCS
			// replaced by the alias and are wrapped in parentheses.
			if (!"S".equals(fieldInfo.get("adicional"))) {
				continue;
			}
			if (epd.isSqlExpression()) {
				String sqlExpression = StringUtils.replaceString(epd.getField().getExpression(), "#type.sql#", "").replace("TGFVCS", alias);
				sql.append(", ").append("(").append(sqlExpression).append(") AS ").append(fieldName);
			} else {
				sql.append(", ").append(alias).append(".").append(fieldName);
			}
		}
	}

	public static DynamicVO cloneVO(ValueObjectManager manager, DynamicVO source, String entity) throws Exception {
		DynamicVO destVO;

		destVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entity);
		manager.copyValueObject(source, destVO);

		// Limpa a chave primária e as referências da cópia
		destVO.setPrimaryKey(null);
		destVO.clearReferences();

		return destVO;

	}

	/**
	 * Unknown tables return an empty string, never null.
	 */
	public static String getTabelaRelacionada(String tabelaOrigem) {
		if (DE_PARA_TABELAS_LIBERACAO.containsKey(tabelaOrigem)) {
			return DE_PARA_TABELAS_LIBERACAO.get(tabelaOrigem);
		}
		return "";
	}

	public static void setupTxProperties(ServiceContext ctx) throws Exception {
		Element txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");

		if (txPropertiesElem == null) {
			txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
		}

		if (txPropertiesElem == null) {

			txPropertiesElem = XMLUtils.SimpleXPath.selectSingleNode(ctx.getRequestBody(), "params//txProperties");
		}

		setupTxProperties(txPropertiesElem);
	}

	/**
	 * Each "prop" child must have both name and value attributes. Each becomes a session property,
	 * and a later duplicate name is put after the earlier one.
	 */
	public static void setupTxProperties(Element txPropertiesElem) throws Exception {
		if (txPropertiesElem != null) {
			List prop = txPropertiesElem.getChildren("prop");

			if (prop != null) {

				Iterator ite = prop.iterator();

				while (ite.hasNext()) {
					Element propElem = (Element) ite.next();

					JapeSession.putProperty(XMLUtils.getRequiredAttributeAsString(propElem, "name"), XMLUtils.getRequiredAttributeAsString(propElem, "value"));
				}
			}
		}
	}

	/**
	 * Without a current service context no event counts as registered.
	 */
	public static boolean isClientEventRegistered(String clientEvent) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			return ctx.clientEventIsRegistered(clientEvent);
		} else {
			return false;
		}
	}

	/**
	 * Returns false when no session is open, and when the property is absent.
	 */
	public static boolean isAgrupaItensSemelhantes() throws Exception {
		if (JapeSession.hasCurrentSession())
			return JapeSession.getPropertyAsBoolean("br.com.meldaria.agrupar.produto.semelhante.cvr", false);
		else
			return false;
	}

	public static boolean isAlertaItensSemelhantes() throws Exception {
		if (JapeSession.hasCurrentSession())
			return JapeSession.getPropertyAsBoolean("br.com.meldaria.alertar.produto.semelhante.cvr", false);
		else
			return false;
	}

	/**
	 * Builds a transient item from the XML and returns the first similar item found, or null when
	 * there is none.
	 */
	public DynamicVO getItemSemelhanteVO(Element item) throws Exception {
		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemPedidoVR");

		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();
		fillVoFields(item, itemVO, itemDAO);

		Collection<DynamicVO> vos = getItensSemelhantes(itemVO);
		return !vos.isEmpty() ? vos.iterator().next() : null;
	}

	public static boolean isItensSemelhantes(DynamicVO itemVO) throws Exception {
		Collection<DynamicVO> vos = getItensSemelhantes(itemVO);
		return !vos.isEmpty();

	}

}
