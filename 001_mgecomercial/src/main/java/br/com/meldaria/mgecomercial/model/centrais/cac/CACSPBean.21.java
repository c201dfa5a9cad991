package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean whose services read note numbers from the request XML and add their result elements
 * to the response body.
 */
public class CACSPBean implements SessionBean {
	private SessionContext context;

	/**
	 * Valida as notas selecionadas para geracao da nota de acompanhamento de cupom fiscal.
	 */
	public void validarNotaAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "numeroNota");

			BigDecimal antCodParc = BigDecimal.ZERO;
			BigDecimal antCodTopDest = BigDecimal.ZERO;
			BigDecimal antCodEmp = BigDecimal.ZERO;
			DynamicVO notaVo;
			StringBuffer nuCupons = new StringBuffer();
			NativeSql queVarOrig = new NativeSql(jdbc);
			queVarOrig.appendSql(" SELECT DISTINCT CAB.NUNOTA, CAB.NUMNOTA, CAB.DTNEG ");
			queVarOrig.appendSql(" FROM TGFVAR VAR, TGFCAB CAB ");
			queVarOrig.appendSql(" WHERE VAR.NUNOTAORIG = :NUNOTA ");
			queVarOrig.appendSql(" AND VAR.NUNOTAORIG <> VAR.NUNOTA ");
			queVarOrig.appendSql(" AND VAR.NUNOTA = CAB.NUNOTA ");
			queVarOrig.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
			queVarOrig.appendSql(" AND CAB.TIPMOV IN ('V') ");

			queVarOrig.setReuseStatements(true);

			Iterator<BigDecimal> notasIterator = notas.iterator();
			do {
				if (!notasIterator.hasNext()) {
					break;
				}
				BigDecimal nuNota = notasIterator.next();
				notaVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

				if ((!notaVo.asDymamicVO("TipoOperacao").asBoolean("CUPOMFISCAL")) && (!"CF".equals(notaVo.asString("SERIENOTA"))) && (!ComercialUtils.ehModeloDocumentoFiscalNFCE(notaVo))
						&& (!ComercialUtils.ehModeloDocumentoFiscalCF_SAT(notaVo))) {
					// Each note must qualify as a fiscal coupon in at least one way: its TOP
					// flagged CUPOMFISCAL, series "CF", NFC-e model or SAT CF-e model. Otherwise
					// the whole batch is rejected.
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00232", new Exception("Nota não tem série \"CF\" e não tem TOP marcada como Cupom Fiscal e não é uma NFCe ou SAT CF-e."));
				}

				if (!"L".equals(notaVo.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00233", new Exception("Nota não confirmada."));
				}

				// A zero value counts as not yet set. A note whose CODPARC is zero does not fix
				// the reference, and the next note's value becomes it. The same applies to the
				// destination TOP and the company checks below.
				if (antCodParc.equals(BigDecimal.ZERO)) {
					antCodParc = notaVo.asBigDecimalOrZero("CODPARC");
				} else if (!antCodParc.equals(notaVo.asBigDecimalOrZero("CODPARC"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00234", new Exception("Não pode agrupar Cupom Fiscal de Parceiros diferentes."));
				}

				if (antCodTopDest.equals(BigDecimal.ZERO)) {
					antCodTopDest = notaVo.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODTIPOPERDESTINO");
				} else if (!antCodTopDest.equals(notaVo.asDymamicVO("TipoOperacao").asBigDecimalOrZero("CODTIPOPERDESTINO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00235", new Exception("Não pode agrupar Cupom Fiscal de TOP Destino diferentes."));
				}

				if (antCodEmp.equals(BigDecimal.ZERO)) {
					antCodEmp = notaVo.asBigDecimalOrZero("CODEMP");
				} else if (!antCodEmp.equals(notaVo.asBigDecimalOrZero("CODEMP"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00236", new Exception("Não pode agrupar Cupom Fiscal de Empresas diferentes."));
				}

				if (ComercialUtils.ehModeloDocumentoFiscalNFCE(notaVo)) {
					boolean blockNFAcompNFCePend = notaVo.asBoolean("Empresa.EmpresaFinanceiro.BLQNFACOMPNFCPEND");
					// With the company flag on, an NFC-e passes only if STATUSNFE is "A" or
					// TPEMISNFE is 9.
					if (blockNFAcompNFCePend && (!"A".equalsIgnoreCase(notaVo.asString("STATUSNFE"))) && ((9 != notaVo.asInt("TPEMISNFE")))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00790",
								new Exception("Não é permitido gerar Acompanhamento de NFC-e não \"Aprovada\" ou que não esteja em \"Contingência Off-Line!\"\nNota de Nro. Único: " + nuNota + "."));
					}
				}

				// The statement is reused, so both parameters are set again for every note.
				// CODTIPOPER comes from the fiscal-import TOP of the note's company.
				queVarOrig.setNamedParameter("NUNOTA", nuNota);
				queVarOrig.setNamedParameter("CODTIPOPER", ComercialUtils.getTopImpFiscal(notaVo.asBigDecimal("CODEMP")).asBigDecimal("CODTIPOPER"));
				ResultSet rsetQueVarOrig = queVarOrig.executeQuery();

				// Any other sale note of that TOP linked to this coupon through TGFVAR means an
				// accompanying note already exists.
				if (rsetQueVarOrig.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00237", new Exception("Cupom já tem Nota de Acompanhamento. Número: " + rsetQueVarOrig.getInt("NUMNOTA") + " de " + TimeUtils.formataDDMMYYYY(rsetQueVarOrig.getTimestamp("DTNEG")) + " Número único: " + rsetQueVarOrig.getInt("NUNOTA")));
				}
				// Closed before the next iteration because the prepared statement is shared across
				// notes.
				rsetQueVarOrig.close();

				// Builds a comma list of NUMNOTA in request order, e.g. 101, then "101,102", then
				// "101,102,105".
				if (StringUtils.getEmptyAsNull(nuCupons.toString()) == null) {
					nuCupons.append(notaVo.asBigDecimalOrZero("NUMNOTA").intValue());
				} else {
					nuCupons.append(",").append(notaVo.asBigDecimalOrZero("NUMNOTA").intValue());
				}
			} while (true);

			Element cuponsElement = new Element("cupons");
			XMLUtils.addContentElement(cuponsElement, "nuCupons", nuCupons.toString());
			ctx.getBodyElement().addContent(cuponsElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gera nota de acompanhamento para cupom fiscal.
	 */
	public void geraAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElem, "numeroNota");
			String nuCupons = XMLUtils.getAttributeAsString(notasElem, "nuCupons");
			CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
			CentralFaturamento centralFaturamento = new CentralFaturamento();

			cfgFat.setTipMovDest(" ");
			centralFaturamento.setConfiguracaoFaturamento(cfgFat);
			BigDecimal nunota = centralFaturamento.gerarNotaComplementoCupomFiscal(notas, nuCupons, jdbc);

			Element notaElement = new Element("notaAcompCupomFiscal");
			XMLUtils.addAttributeElement(notaElement, "nuNota", nunota.toString());
			ctx.getBodyElement().addContent(notaElement);
		} catch (Exception e) {
			// Unlike the validation service, failure here rolls back the bean's transaction,
			// because notes may already have been generated.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Valida multiplas notas com financeiro em nota e verifica a possibilidade de rateio de frete. Caso passe por todas as validacoes deve retornar financeiro base para rateio e outras
	 * informacoes. Caso existam mais de um financeiro para rateio, envia o menor codigo.(nufin base da nota)
	 */
	public void getInfoFreteMultiplasNotas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");
			Collection<BigDecimal> notas = new ArrayList<BigDecimal>();
			for (Element notaElem : notasElem.getChildren("nota")) {
				BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				notas.add(nunota);
			}

			// Sorted by NUNOTA, so the note taken at 271 for the returned company and carrier data
			// is the lowest NUNOTA.
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[]", new Object[] { notas });
			finder.setOrderBy("this.NUNOTA");
			Collection<DynamicVO> colNotas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			NativeSql sqlQtdFinFrete = new NativeSql(jdbc);
			sqlQtdFinFrete.setReuseStatements(true);
			sqlQtdFinFrete.appendSql(" SELECT COUNT(NUFIN) AS QTD ");
			sqlQtdFinFrete.appendSql(" FROM TGFFIN ");
			sqlQtdFinFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlQtdFinFrete.appendSql("  AND DESDOBDUPL IN ('F', 'K')");

			NativeSql sqlQtdRatFreteNota = new NativeSql(jdbc);
			sqlQtdRatFreteNota.setReuseStatements(true);
			sqlQtdRatFreteNota.appendSql(" SELECT NUFIN ");
			sqlQtdRatFreteNota.appendSql(" FROM TGFFNF ");
			sqlQtdRatFreteNota.appendSql(" WHERE NUNOTA = :NUNOTA ");

			BigDecimal firstCodTransp = null;
			String firstTipFrete = null;
			Map nufinsFreteNotas = new HashMap<BigDecimal, BigDecimal>();
			// Used as an ordered set of distinct NUMCF. The first one in NUNOTA order is returned
			// as numnota, and more than one turns on mostraAvisoVariosConhecFrete.
			Map<BigDecimal, Object> nroConhecimentosFreteMap = new LinkedHashMap<BigDecimal, Object>();
			boolean permiteRateioExtraNota = MGECoreParameter.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
			for (DynamicVO notaVO : colNotas) {
				if (notaVO.asBigDecimal("NUMCF") != null) {
					nroConhecimentosFreteMap.put(notaVO.asBigDecimal("NUMCF"), null);
				}
				// With the parameter off, every note must have freight type "N". With it on, this
				// check and validacaoTipoFrete let any type through.
				if (!"N".equals(notaVO.asString("TIPFRETE")) && !permiteRateioExtraNota) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00238", new Exception(
							String.format("Nota %s com tipo de frete diferente! Verifique todas as notas selecionadas devem ter o mesmo tipo de frete igual a 'extra nota'!", notaVO.asBigDecimal("NUNOTA"))));
				}
				if (firstTipFrete == null) {
					firstTipFrete = notaVO.asString("TIPFRETE");
				}

				validacaoTipoFrete(firstTipFrete, notaVO, permiteRateioExtraNota);

				// The reference carrier comes from the first note: CODPARCTRANSPFINAL when the
				// parameter is on and its freight is not "N", otherwise CODPARCTRANSP.
				if (firstCodTransp == null) {
					firstCodTransp = notaVO.asBigDecimalOrZero("CODPARCTRANSP");
					if (permiteRateioExtraNota && !"N".equals(notaVO.asString("TIPFRETE"))) {
						firstCodTransp = notaVO.asBigDecimalOrZero("CODPARCTRANSPFINAL");
					}
				}
				validacaoTransportadora(firstCodTransp, notaVO, permiteRateioExtraNota);

				sqlQtdFinFrete.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rsQtdFinFrete = sqlQtdFinFrete.executeQuery();
				// An existing TGFFIN row with DESDOBDUPL 'F' or 'K' for the note blocks a new
				// freight financial.
				if (rsQtdFinFrete.next() && rsQtdFinFrete.getInt("QTD") > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00239", new Exception(String.format("Já existe financeiro de frete para nota de nro único: %s", notaVO.asBigDecimal("NUNOTA"))));
				}
				rsQtdFinFrete.close();

				sqlQtdRatFreteNota.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				ResultSet rsQtdRatFreteNota = sqlQtdRatFreteNota.executeQuery();
				// Only the first TGFFNF row per note is used. Notes sharing a NUFIN collapse into
				// one entry, and all notes without one share the null key. So {500=11} passes for
				// notes 10 and 11 both in NUFIN 500, but {500=10, null=11} is rejected.
				if (rsQtdRatFreteNota.next()) {
					nufinsFreteNotas.put(rsQtdRatFreteNota.getBigDecimal("NUFIN"), notaVO.asBigDecimal("NUNOTA"));
				} else {
					nufinsFreteNotas.put(null, notaVO.asBigDecimal("NUNOTA"));
				}
				rsQtdRatFreteNota.close();
			}

			// Verificando se ja algumas notas ratearam frete com algum outro financeiro.
			if (nufinsFreteNotas.size() > 1) {
				for (Iterator iter = nufinsFreteNotas.entrySet().iterator(); iter.hasNext();) {
					Map.Entry entry = (Map.Entry) iter.next();
					BigDecimal nufin = (BigDecimal) entry.getKey();
					BigDecimal nunota = (BigDecimal) entry.getValue();
					if (nufin != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00240", new Exception(String.format("Nota %s já participa em rateio de frete com o financeiro: %s", nunota, nufin)));
					}
				}
			}

			DynamicVO notaVO = colNotas.iterator().next();

			// Buscando o financeiro de rateio de menor nro unico.
			NativeSql sqlMinNufin = new NativeSql(jdbc);
			sqlMinNufin.appendSql("SELECT MIN(NUFIN) AS NUFIN ");
			sqlMinNufin.appendSql(" FROM TGFFNF ");
			sqlMinNufin.appendSql(" WHERE ");
			sqlMinNufin.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notas));

			Element infoElem = new Element("info");
			ResultSet rs = sqlMinNufin.executeQuery();
			if (rs.next()) {
				XMLUtils.addAttributeElement(infoElem, "nufinFrete", rs.getBigDecimal("NUFIN"));
			} else {
				XMLUtils.addAttributeElement(infoElem, "nufinFrete", BigDecimal.ZERO);
			}
			rs.close();

			String campoDescricaoEntidadeEmpresa = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Empresa");
			String campoDescricaoEntidadeParcTransp = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Transportadora");

			XMLUtils.addAttributeElement(infoElem, "numnota", nroConhecimentosFreteMap.isEmpty() ? BigDecimal.ZERO : nroConhecimentosFreteMap.keySet().iterator().next());
			XMLUtils.addAttributeElement(infoElem, "codemp", notaVO.asBigDecimalOrZero("CODEMP"));
			XMLUtils.addAttributeElement(infoElem, "nomeemp", notaVO.asDymamicVO("Empresa").asString(campoDescricaoEntidadeEmpresa));
			XMLUtils.addAttributeElement(infoElem, "campodescemp", campoDescricaoEntidadeEmpresa);
			XMLUtils.addAttributeElement(infoElem, "codparc", getCodTransportadora(notaVO, permiteRateioExtraNota));
			XMLUtils.addAttributeElement(infoElem, "nomeparc", getDescTransportadora(notaVO, campoDescricaoEntidadeParcTransp, permiteRateioExtraNota));
			XMLUtils.addAttributeElement(infoElem, "campodescparc", campoDescricaoEntidadeParcTransp);
			XMLUtils.addAttributeElement(infoElem, "numcf", notaVO.asBigDecimalOrZero("NUMCF"));
			XMLUtils.addAttributeElement(infoElem, "mostraAvisoVariosConhecFrete", nroConhecimentosFreteMap.size() > 1 ? "S" : "N");

			serviceCtx.getBodyElement().addContent(infoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Uses the final carrier's description only when the parameter is on and the freight is
	 * included. Otherwise it uses the regular carrier.
	 */
	protected String getDescTransportadora(DynamicVO notaVO, String campoDescricaoEntidadeParcTransp, boolean permiteRateioExtraNota) {
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			return notaVO.asDymamicVO("TransportadoraFinal").asString(campoDescricaoEntidadeParcTransp);
		}
		return notaVO.asDymamicVO("Transportadora").asString(campoDescricaoEntidadeParcTransp);
	}

	/**
	 * Same carrier choice as getDescTransportadora, returning the code.
	 */
	protected BigDecimal getCodTransportadora(DynamicVO notaVO, boolean permiteRateioExtraNota) {
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			return notaVO.asBigDecimal("CODPARCTRANSPFINAL");
		}
		return notaVO.asBigDecimal("CODPARCTRANSP");
	}

	/**
	 * Checks only when the parameter is off. The first test requires the reference type to be "N".
	 * The second then requires the current note to match it.
	 */
	protected void validacaoTipoFrete(String tipFreteAnt, DynamicVO notaVO, Boolean permiteRateioExtraNota) throws Exception {
		// Somente para tratar essa situação se opção estiver desligada.
		if (!permiteRateioExtraNota) {
			if (!"N".equals(tipFreteAnt)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00241", new Exception(String.format("A nota %s deve ter o tipo do frete igual a extra nota.", notaVO.asBigDecimal("NUNOTA"))));
			}

			if ("N".equals(tipFreteAnt) && !tipFreteAnt.equals(notaVO.asString("TIPFRETE"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00242", new Exception(
						String.format("Nota %s com tipo de frete diferente! Verifique todas as notas selecionadas devem ter o mesmo tipo de frete igual a 'extra nota'!", notaVO.asBigDecimal("NUNOTA"))));
			}
		}
	}

}
