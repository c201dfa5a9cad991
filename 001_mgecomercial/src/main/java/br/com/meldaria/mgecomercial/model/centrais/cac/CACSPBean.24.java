package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoParam;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT.RastreamentoResponse;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

	private SessionContext context;

	public void substituirKit(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarKitComponentes(ctx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void baixarParcelasSilenciosamente(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper cacHelper = new CACHelper();
			cacHelper.baixarParcelasSilenciosamente(serviceCtx);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void obterRatSemRav(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlRatSemRav = null;
		try {
			hnd = JapeSession.open();

			SPBeanUtils.setupContext(ctx);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			sqlRatSemRav = new NativeSql(jdbc);
			sqlRatSemRav.appendSql(" SELECT ");
			sqlRatSemRav.appendSql(" COUNT(RAT.NUFIN) NUMRAT ");
			sqlRatSemRav.appendSql(" ,COUNT(RAV.NUFIN) NUMRAV ");
			sqlRatSemRav.appendSql(" FROM TGFRAT RAT ");
			// The join is tied to the same ORIGEM and NUFIN parameters rather than to each RAT
			// row. So NUMRAV is the number of RAT rows times the number of RAV rows, and only a
			// zero against a non-zero matters. For example, 2 RAT and 3 RAV give 6 and 6, which
			// answers "N"; 2 RAT and 0 RAV give 2 and 0, which answers "S".
			sqlRatSemRav.appendSql(" LEFT JOIN TGFRAV RAV ON RAV.ORIGEM = :ORIGEM AND RAV.NUFIN = :NUFIN ");
			sqlRatSemRav.appendSql(" WHERE RAT.ORIGEM = :ORIGEM ");
			sqlRatSemRav.appendSql(" AND RAT.NUFIN = :NUFIN");
			// The nuNota received is bound as NUFIN, with origin fixed to "E".
			sqlRatSemRav.setNamedParameter("NUFIN", nuNota);
			sqlRatSemRav.setNamedParameter("ORIGEM", "E");
			ResultSet rsetRatSemRav = sqlRatSemRav.executeQuery();
			Element temRatSemRavElem = new Element("temRatSemRavElem");

			// An aggregate without GROUP BY returns exactly one row. With no RAT rows both counts
			// are 0, so the answer is "N".
			if (rsetRatSemRav.next()) {
				if (rsetRatSemRav.getInt(1) > 0 && rsetRatSemRav.getInt(2) == 0) {
					temRatSemRavElem.setAttribute("temRatSemRav", "S");
				} else {
					temRatSemRavElem.setAttribute("temRatSemRav", "N");
				}
			}

			rsetRatSemRav.close();
			ctx.getBodyElement().addContent(temRatSemRavElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			NativeSql.releaseResources(sqlRatSemRav);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void rastrearObjetoECT(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "nuNota");
			String codRastreamentoECT = XMLUtils.getAttributeAsString(paramElem, "codRastreamento");

			// Empty and null codes are rejected before any lookup, so the code is never null
			// below.
			if (StringUtils.getEmptyAsNull(codRastreamentoECT) == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00256",
						new Exception("Código de rastreamento inválido."));
			}

			PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] {nuNota});
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			DynamicVO empFinVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
			String usuarioECT = null, senhaECT = null;
			if (empFinVO != null) {
				usuarioECT = StringUtils.getEmptyAsNull(empFinVO.asString("IDENTECTRASTREIO"));
				senhaECT = StringUtils.getEmptyAsNull(empFinVO.asString("SENHAECTRASTREIO"));

				// The fallback happens only when the tracking-specific identification is empty. If
				// the identification is set but its password is blank, the general pair is not
				// used and the check below fails.
				if (usuarioECT == null) { // caso não tenha sido preenchida usa a configuração padrão.
					usuarioECT = StringUtils.getEmptyAsNull(empFinVO.asString("IDENTECT"));
					senhaECT = StringUtils.getEmptyAsNull(empFinVO.asString("SENHAECT"));
				}
			}

			// This also fails when the company has no financial preferences at all, since both
			// values stay null.
			if (usuarioECT == null || senhaECT == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00257",
						new Exception(
								"A senha e/ou identificação para consulta de serviços ECT não foi definida. Verifique as informações nas preferências de Empresa."));
			}

			RastreamentoParam param = new RastreamentoParam();
			param.setUsuarioECT(usuarioECT);
			param.setSenhaECT(senhaECT);
			param.addIndentificador(codRastreamentoECT);

			ServicosECT servicosECT = new ServicosECT();
			RastreamentoResponse rastreamentoResponse = servicosECT.getRastreamento(param);

			// The tracking code is saved on the note only when the query succeeded and the code
			// differs from the stored one. The response is added to the body either way, including
			// its errors.
			if (!rastreamentoResponse.temErro()) {
				if (!codRastreamentoECT.equals(cabVO.asString("CODRASTREAMENTOECT"))) {
					cabVO.setProperty("CODRASTREAMENTOECT", codRastreamentoECT);
					cabEntity.setValueObject(cabVO);
				}
			}

			ctx.getBodyElement().addContent(rastreamentoResponse.buildElement());
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * True when at least one origin note linked through TGFVAR to nuNota used an operation type
	 * with SIMULACAUTOFRETE = 'S'.
	 */
	private boolean possuiOrigemComSimulacaoAutomaticaFrete(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
		boolean possuiSimulacaoFreteAutomatico = false;
		NativeSql queSimulacaoFreteAutomatico = null;
		try {
			queSimulacaoFreteAutomatico = new NativeSql(jdbc);
			queSimulacaoFreteAutomatico.appendSql("SELECT 1 FROM TGFVAR VAR ");
			// The TOP is matched on both code and DHALTER, so the flag is read from the version of
			// the operation type that was in effect on each origin note.
			queSimulacaoFreteAutomatico.appendSql("INNER JOIN TGFCAB CABORIG ON (CABORIG.NUNOTA = VAR.NUNOTAORIG) ");
			queSimulacaoFreteAutomatico
					.appendSql("INNER JOIN TGFTOP TPOORIG ON (CABORIG.CODTIPOPER = TPOORIG.CODTIPOPER AND CABORIG.DHTIPOPER = TPOORIG.DHALTER) ");
			queSimulacaoFreteAutomatico.appendSql("WHERE ");
			queSimulacaoFreteAutomatico.appendSql("VAR.NUNOTA = :NUNOTA ");
			queSimulacaoFreteAutomatico.appendSql("AND TPOORIG.SIMULACAUTOFRETE = 'S'");
			queSimulacaoFreteAutomatico.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = null;
			try {
				rs = queSimulacaoFreteAutomatico.executeQuery();
				possuiSimulacaoFreteAutomatico = rs.next();
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(queSimulacaoFreteAutomatico);
		}

		return possuiSimulacaoFreteAutomatico;
	}

	/** Auxiliar da compraVendavariosPedido. */
	private static class CompraVendavariosPedidoInMemory {
		Collection<DynamicVO> varListInMemory = new ArrayList<DynamicVO>();
		Collection<DynamicVO> varListOriginal;
		EntityFacade entityFacade;

		public CompraVendavariosPedidoInMemory(EntityFacade entityFacade,
				Collection<DynamicVO> varListOriginal) {
			this.varListOriginal = varListOriginal;
			this.entityFacade = entityFacade;
		}

		/**
		 * The new row takes its four key fields from iteVO and varVO, so it can carry the same key
		 * as one of the original rows.
		 */
		public void createTGFVARInMemory(DynamicVO iteVO, DynamicVO varVO, BigDecimal qtd) throws Exception {
			DynamicVO varItemCorrenteVO = (DynamicVO) entityFacade
					.getDefaultValueObjectInstance("CompraVendavariosPedido");
			varItemCorrenteVO.setProperty("NUNOTA", iteVO.getProperty("NUNOTA"));
			varItemCorrenteVO.setProperty("SEQUENCIA", iteVO.getProperty("SEQUENCIA"));
			varItemCorrenteVO.setProperty("QTDATENDIDA", qtd);
			varItemCorrenteVO.setProperty("NUNOTAORIG", varVO.getProperty("NUNOTAORIG"));
			varItemCorrenteVO.setProperty("SEQUENCIAORIG", varVO.getProperty("SEQUENCIAORIG"));
			varItemCorrenteVO.setProperty("CUSATEND", varVO.getProperty("CUSATEND"));
			varItemCorrenteVO.setProperty("ORDEMPROD", varVO.getProperty("ORDEMPROD"));
			varItemCorrenteVO.setProperty("STATUSNOTA", varVO.getProperty("STATUSNOTA"));
			varListInMemory.add(varItemCorrenteVO);
		}

		/**
		 * With an empty buffer the original rows are kept as they are. Deletion runs before
		 * creation so that a buffered row whose key matches an original does not collide with it.
		 */
		public void processTGFVAR() throws Exception {
			if (!varListInMemory.isEmpty()) {
				deleteTGFVAROriginal();
				createTGFVAR();
			}
		}

		private void createTGFVAR() throws Exception {
			for (DynamicVO vo : varListInMemory) {
				entityFacade.createEntity("CompraVendavariosPedido", (EntityVO) vo);
			}
		}

		private void deleteTGFVAROriginal() throws Exception {
			DynamicVO varVO;
			Iterator<DynamicVO> varIterator = varListOriginal.iterator();
			while (varIterator.hasNext()) {
				varVO = (DynamicVO) varIterator.next();
				entityFacade.removeEntity("CompraVendavariosPedido",
						new Object[] { varVO.asBigDecimal("NUNOTA"), varVO.asBigDecimal("SEQUENCIA"),
								varVO.asBigDecimal("NUNOTAORIG"), varVO.asBigDecimal("SEQUENCIAORIG") });
			}
		}

	}

	public void calcularDescQtdeGrupoProd(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Finder results for this session are not limited by a row count, so every item of the
			// note is read.
			hnd.setFindersMaxRows(-1);

			CACHelper.setupContext(ctx);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(params, "NUNOTA");
			PrePersistEntityState cabState = ConfirmacaoNotaHelper.buildPrePersistState(nuNota);
			DynamicVO cabVO = cabState.getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			DynamicVO oldCabVO = cabState.getOldVO();
			// The pre-persist old header is published in the session before the calculation, so
			// code run by CentralItemNota can compare against the previous state.
			JapeSession.putProperty("CabecalhoNota.confirmacao.vo.ant", oldCabVO);
			if (!"S".equals(topVO.asString("DESCQTDGRUDESCPRO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00258",
						new Exception("TOP não configurada para Aplica Desc. Promocional por Qtd/Grupo de Desc. Prod!"));
			}

			// Only items with SEQUENCIA above zero count, both for the emptiness check and as
			// input to the calculation.
			Collection itens = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] {nuNota}));

			if (itens.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00259",
						new Exception("Para executar esta rotina é necessário incluir no mínimo um item."));
			}

			CentralItemNota cci = new CentralItemNota();
			cci.inicializaNota(nuNota);
			cci.calcularDescQtdeGrupoProd(cabVO);

			Element avisosElem = new Element("avisos");

			for (Iterator ite = cci.getMensagens().iterator(); ite.hasNext();) {
				Element msgElem = new Element("aviso");
				msgElem.addContent((String) ite.next());
				avisosElem.addContent(msgElem);
			}

			// The element is only attached when there is at least one message, so an empty
			// "avisos" is never sent.
			if (!cci.getMensagens().isEmpty()) {
				ctx.getBodyElement().addContent(avisosElem);
			}

			// Approval requests raised during the calculation are returned as pending releases and
			// are not treated as an error.
			if (!cci.getLiberacoesSolicitadas().isEmpty()) {
				ctx.getBodyElement().addContent(
						LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(cci.getLiberacoesSolicitadas()));
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void estornarFinanceiroFaturamentoMisto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			boolean estornou = FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, cabVO);

			// Reversing nothing counts as a failure, so the caller always learns whether a
			// grouping existed.
			if (!estornou) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00260",
						new Exception("Nenhum agrupamento financeiro foi encontrado."));
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void agruparFinanceiroFaturamentoMisto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUNOTA");

			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});

			// AGRUPFINNOTA must be a substring of "S-E-M", which means values such as "S", "E" or
			// "M" pass. Null is rejected before indexOf is reached.
			if ((cabVO.asString("AGRUPFINNOTA") == null)
					|| ("S-E-M".indexOf(cabVO.asString("AGRUPFINNOTA")) <= -1)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00261",
						new Exception("O documento selecionado não participou de um faturamento misto."));
			}

			// A false result means no suitable financial records were found. It is raised as an
			// error so that the work is rolled back.
			boolean agrupou = FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, true);

			if (!agrupou) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00262",
						new Exception("Não existem financeiros adequados para efetuar o agrupamento."));
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the product's grade configuration as a "configuracaoGrade" element holding its name
	 * and one "dimensaoGrade" per dimension, each with its variations.
	 */
	public void getGradeProduto(ServiceContext serviceCtx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element paramElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "param");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "codProd");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
			DynamicVO configGradeProdVO = prodVO.asDymamicVO("ConfiguracaoGradeProduto");
			Element gradeElement = new Element("configuracaoGrade");
            Element nomeElment = new Element("NOME");
            XMLUtils.setText(nomeElment,configGradeProdVO.asString("NOMGRD"));
            gradeElement.addContent(nomeElment);
            
			Element dimensoesElement = new Element("dimensoes");
			gradeElement.addContent(dimensoesElement);

			Collection<DynamicVO> dimensoes = configGradeProdVO.asCollection("DimensaoGrade");

			for (DynamicVO dimensaoGradeVO : dimensoes) {
				Element dimensaoElement = new Element("dimensaoGrade");
				Element nomeElement = new Element("NOME");
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("NOMEATB"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("ABVATB"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("TIPO"));
				XMLUtils.setText(nomeElement, dimensaoGradeVO.asString("ORDCAMP"));
				dimensaoElement.addContent(nomeElement);

				Element variacoesElement = new Element("vaiacaoDimensao");
				Collection<DynamicVO> variacoes = dimensaoGradeVO.asCollection("VariacaoDimensaoGrade");
				for (DynamicVO variacaoDimensaoGradeVO : variacoes) {
					Element variacaoElement = new Element("variacoes");
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("NOMVAR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("ABVVAR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("PRMCPR"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("PRMVND"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("TIPO"));
					XMLUtils.setText(nomeElement, variacaoDimensaoGradeVO.asString("ORDCAMP"));
					variacoesElement.addContent(variacaoElement);
				}
				dimensaoElement.addContent(variacoesElement);
				dimensoesElement.addContent(dimensaoElement);
			}
			serviceCtx.getBodyElement().addContent(gradeElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
