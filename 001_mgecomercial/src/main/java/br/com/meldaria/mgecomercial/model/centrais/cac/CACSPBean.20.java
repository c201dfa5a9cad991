package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImportadorXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class CACSPBean implements SessionBean {

	private SessionContext context;

	public void importarXmlNotaCompra(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		InputStream xmlNota = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notaElement = ctx.getRequestBody().getChild("params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElement, "nuNota");
			boolean produtosJaCadastrados = XMLUtils.getAttributeAsBoolean(notaElement, "produtosJaCadastrados");
			boolean runningTest = XMLUtils.getAttributeAsBoolean(notaElement, "runningTest");
			String chaveSessao = XMLUtils.getAttributeAsString(notaElement, "chaveSessao");
			BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimal(notaElement, "nuNotaOrig");

			ImportadorXmlNotaCompraHelper importadorXml = new ImportadorXmlNotaCompraHelper();
			importadorXml.setProdsCadastrados(produtosJaCadastrados);
			if (nuNotaOrig != null) {
				importadorXml.setNuNotaOrig(nuNotaOrig);
			}

			importadorXml.setXmlProdFciRespondidos(XMLUtils.getChild(notaElement, "records"));
			importadorXml.setXmlProdsComLote(XMLUtils.getChild(notaElement, "registrosLote"));

			importadorXml.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());

			if (!runningTest) {
				HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				FileItem file = (FileItem) session.getAttribute(chaveSessao);
				if (file == null) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00230", new Exception("Arquivo não encontrado"));
				}
				if (!(file instanceof FileItem)) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00231", new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
				}
				xmlNota = file.getInputStream();
			} else {
				String xmlNotaTest = XMLUtils.getAttributeAsString(notaElement, "notaTest");

				xmlNota = new FileInputStream(new File(xmlNotaTest));
			}

			boolean importarComAcompanhamento = XMLUtils.getAttributeAsBoolean(notaElement, "importarComAcompanhamento");
			boolean removerItensExistentes = XMLUtils.getAttributeAsBoolean(notaElement, "removerItensExistentes");

			Element validacoesElement = importadorXml.importaXml(nuNota, xmlNota, importarComAcompanhamento,
					removerItensExistentes);

			if (validacoesElement != null) {
				ctx.getBodyElement().addContent(validacoesElement);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			if (xmlNota != null) {
				try {
					xmlNota.close();
				} catch (Exception e) {
				}
			}

			JapeSession.close(hnd);
		}
	}

	public void salvarRelacionamentoProdutoParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			boolean paramValidarDivContSempre = MGECoreParameter
					.getParameterAsBoolean("com.validar.divergencia.de.controle.importacao.sempre");
			Element params = ctx.getRequestBody().getChild("params");

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "codEmp");
			Element registrosElem = XMLUtils.getChild(params, "registros");

			List<Element> registros = new ArrayList<Element>();
			if (registrosElem != null) {
				registros = registrosElem.getChildren("registro");
			}

			for (Element registro : registros) {
				boolean incluirRelacionamento = true;
				BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(registro, "CODPROD");
				BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(registro, "CODPARC");
				String codProParc = XMLUtils.getContentChildAsString(registro, "CODPROPARC");
				String controle = ComercialUtils
						.trimControleEstoque(XMLUtils.getContentChildAsString(registro, "CONTROLE"));
				String unidadeParc = XMLUtils.getContentChildAsString(registro, "UNIDADEPARC");
				String unidade = XMLUtils.getContentChildAsString(registro, "UNIDADE");
				String codbarraparc = XMLUtils.getContentChildAsString(registro, "CODBARRAPARC");
				String descrProdParc = XMLUtils.getContentChildAsString(registro, "DESCRPROPARC");

				if (!StringUtils.isEmpty(descrProdParc)) {
					int fieldSize = DataDictionaryUtils.getFieldMetadata("RelacionamentoParceiroProduto", "DESCRPROPARC").getSize();
					if (descrProdParc.length() > fieldSize) {
						descrProdParc = descrProdParc.substring(0, fieldSize);
					}
				}

				BigDecimal sequencia = BigDecimalUtil.getValueOrZero(resolveSequenciaNullOrZero(codParc, codProd));

				JapeSession.putProperty("configuracoes.cadastro.parceiro.produto.equivalente", Boolean.TRUE);

				String tipContEst = null;
				if (codEmp != null) {
					tipContEst = ComercialUtils.getTipoControleEstoque(codEmp, codProd);
				} else {
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
					tipContEst = produtoVO.asString("TIPCONTEST");
				}

				Collection<Object> paramsProdutoParceiro = new ArrayList<Object>();
				StringBuffer whereProdutoParceiro = new StringBuffer();
				whereProdutoParceiro
						.append("this.CODPROD = ? AND this.CODPARC = ? AND this.CODPROPARC = ? AND this.UNIDADE = ? ");

				if ((codProd == null) || (codParc == null) || (codProParc == null)) {
					throw SKError.registry(TSLevel.ERROR, "COM_E00789", new IllegalArgumentException(
							"Erro interno: Código do produto, Código do Parceiro ou Código do Produto do Parceiro não foi informado no XML!"));
				}

				paramsProdutoParceiro.add(codProd);
				paramsProdutoParceiro.add(codParc);
				paramsProdutoParceiro.add(codProParc);
				paramsProdutoParceiro.add(StringUtils.getNullAsEmpty(unidade));

				boolean considerarCodBarrasParceiro = MGECoreParameter
						.getParameterAsBoolean("com.considera.codbarras.parceiro.importacao.xml");

				if (considerarCodBarrasParceiro) {
					if (StringUtils.isEmpty(codbarraparc)) {
						whereProdutoParceiro.append(" AND this.CODBARRAPARC IS NULL ");
					} else {
						whereProdutoParceiro.append(" AND this.CODBARRAPARC = ? ");
						paramsProdutoParceiro.add(StringUtils.getNullAsEmpty(codbarraparc));
					}
				}

				FinderWrapper finder = new FinderWrapper("RelacionamentoParceiroProduto",
						whereProdutoParceiro.toString(), paramsProdutoParceiro.toArray());
				finder.setOrderBy("this.SEQUENCIA DESC");
				Collection<?> relacionamentos = dwfEntityFacade.findByDynamicFinder(finder);

				// O código do produto no parceiro já está cadastrado
				if (!relacionamentos.isEmpty()) {
					incluirRelacionamento = false;
					PersistentLocalEntity papEntity = (PersistentLocalEntity) relacionamentos.iterator().next();
					DynamicVO papVO = (DynamicVO) papEntity.getValueObject();

					// Somente atualiza o relacionamento se o mesmo não possuir UnidadeParc
					if (StringUtils.isEmpty(papVO.asString("UNIDADEPARC"))) {
						papVO.setProperty("UNIDADEPARC", unidadeParc);

						papEntity.setValueObject((EntityVO) papVO);
					}

				}

				if ((tipContEst != null) && ("N".indexOf(tipContEst) == -1)) {
					if ("L".equals(tipContEst)) {
						// Sem relacionamento cadastrado, o controle fica vazio
						if (relacionamentos.isEmpty()) {
							controle = "";
						}
					} else if (!relacionamentos.isEmpty()) {
						PersistentLocalEntity persistentRelacionamento = (PersistentLocalEntity) relacionamentos
								.iterator().next();
						DynamicVO relacionmentoVO = (DynamicVO) persistentRelacionamento.getValueObject();
						if (!StringUtils.getNullAsEmpty(codbarraparc)
								.equals(StringUtils.getNullAsEmpty(relacionmentoVO.asString("CODBARRAPARC")))) {
							incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
									unidadeParc, codProParc, unidade, codbarraparc, sequencia);
						} else if (paramValidarDivContSempre) {
							relacionmentoVO.setProperty("CONTROLE", controle);
							persistentRelacionamento.setValueObject((EntityVO) relacionmentoVO);
						} else if (!controle.equals(
								ComercialUtils.trimControleEstoque(relacionmentoVO.asString("CONTROLE")))) {
							incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
									unidadeParc, codProParc, unidade, codbarraparc, sequencia);
						}
					}
				}

				if (incluirRelacionamento) {
					incluirRelacionamentoProdParc(dwfEntityFacade, codProd, codParc, descrProdParc, controle,
							unidadeParc, codProParc, unidade, codbarraparc, sequencia);
				}
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo para buscar produto com controle de estoque pela grade.
	 */
	public void findProdutoContEstGrade(ServiceContext ctx) throws Exception {
		Element entityElement = ctx.getRequestBody().getChild("entity");
		String idGrade = entityElement.getChild("criterio").getAttributeValue("valor");

		String lisConTest = getLisContEst(idGrade);
		Element result = new Element("resultado");
		result.addContent(new Element("LISCONTEST").setText(lisConTest));
		ctx.getBodyElement().addContent(result);

	}

	private String getLisContEst(String idGrade) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String result = "";
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			FinderWrapper finderGrade = new FinderWrapper("VariacaoDimensaoGrade", "this.IDGRADE = ?", new Object[] {idGrade});
			finderGrade.setOrderBy("IDATB, IDVCL");
			Collection<DynamicVO> colLista = dwfEntityFacade.findByDynamicFinderAsVO(finderGrade);

			Collection<String> lisColuna = new ArrayList<>();
			StringBuffer lisContEst = new StringBuffer();
			int idAtb = -9999;

			for (Iterator iterator = colLista.iterator(); iterator.hasNext();) {
				DynamicVO listaVO = (DynamicVO) iterator.next();

				if (idAtb == -9999) {
					idAtb = listaVO.asInt("IDATB");
				}

				if (listaVO.asInt("IDATB") == idAtb) {
					lisColuna.add(listaVO.asString("DimensaoGrade.ABVATB") + ":" + listaVO.asString("ABVVAR"));
				} else {
					for (String ite : lisColuna) {

						if (lisContEst.length() > 0) {
							lisContEst.append("${nl}");
						}
						lisContEst.append(ite).append("/").append(
								listaVO.asString("DimensaoGrade.ABVATB") + ":" + listaVO.asString("ABVVAR"));
					}
				}

			}
			result = lisContEst.toString();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

	private void incluirRelacionamentoProdParc(EntityFacade dwfEntityFacade, BigDecimal codProd, BigDecimal codParc,
			String descrProdParc, String controle, String unidadeParc, String codProParc, String unidade,
			String codbarraparc, BigDecimal sequencia) throws Exception {
		DynamicVO relacionamentoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("RelacionamentoParceiroProduto");
		relacionamentoVO.setProperty("CODPROD", codProd);
		relacionamentoVO.setProperty("CODPARC", codParc);
		relacionamentoVO.setProperty("CONTROLE", controle);
		relacionamentoVO.setProperty("UNIDADEPARC", unidadeParc);
		relacionamentoVO.setProperty("CODPROPARC", codProParc);
		relacionamentoVO.setProperty("UNIDADE", unidade);
		relacionamentoVO.setProperty("CODBARRAPARC", codbarraparc);
		relacionamentoVO.setProperty("SEQUENCIA", sequencia);

		// Se na tag "DESCRPROPARC" vier um valor nulo, grava-se o valor virgem da tabela para esse campo
		if (StringUtils.getEmptyAsNull(descrProdParc) != null) {
			relacionamentoVO.setProperty("DESCRPROPARC", descrProdParc);
		}

		dwfEntityFacade.createEntity("RelacionamentoParceiroProduto", (EntityVO) relacionamentoVO);
	}

	private BigDecimal resolveSequenciaNullOrZero(BigDecimal codParc, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql natSql = new NativeSql(jdbc);
			natSql.appendSql("SELECT nullValue(MAX(SEQUENCIA)+1,0) FROM TGFPAP WHERE CODPARC = ? AND CODPROD = ?");

			natSql.addParameter(codParc);
			natSql.addParameter(codProd);

			rs = natSql.executeQuery();

			BigDecimal maxSeq = BigDecimal.ZERO;

			if (rs.next()) {
				maxSeq = rs.getBigDecimal(1);
			}

			return maxSeq;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			if (rs != null) {
				rs.close();
			}
		}
	}

	public void reajustaRateio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element notasElement = ctx.getRequestBody().getChild("notas");

			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement,
					"numeroNota");
			Collection<DynamicVO> notasVO = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", notas));

			for (Iterator<DynamicVO> iterator = notasVO.iterator(); iterator.hasNext();) {
				DynamicVO notaVO = iterator.next();
				CentralCabecalhoNota ccn = new CentralCabecalhoNota();
				ccn.inicializaNota(notaVO);
				if (!ccn.processaRateio()) {
					// removendo o antigo rateio
					dwfEntityFacade.removeByCriteria(new FinderWrapper("RateioRecDesp",
							"this.NUFIN = ? AND this.ORIGEM = 'E'", notaVO.asBigDecimal("NUNOTA")));
					ccn.criarRateioParaNota();
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getDataPrimeiroVencto(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaEl = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaEl, "NUNOTA");
			BigDecimal tipNeg = XMLUtils.getAttributeAsBigDecimal(notaEl, "TIPNEG");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nunota});
			if (tipNeg == null) {
				tipNeg = cabVO.asBigDecimal("CODTIPVENDA");
			}

			DynamicVO tpvVO = null;
			if (tipNeg.intValue() != cabVO.asInt("CODTIPVENDA")) {
				tpvVO = ComercialUtils.getTipoNegociacao(tipNeg);
			} else {
				tpvVO = cabVO.asDymamicVO("TipoNegociacao");
			}

			Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"),
					cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));

			Calendar cal = ComercialUtils.getDataBasePorPeriodo(dwfEntityFacade, tpvVO.asBigDecimal("CODTIPVENDA"),
					dtBaseVct);

			Element respElem = new Element("NOTA");
			if (cal != null) {
				XMLUtils.addAttributeElement(respElem, "USABASEVCTO", "S");
			} else {
				Timestamp primeiroVencimento = CACHelper.getDataPrimeiroVencto(tpvVO, cabVO, dwfEntityFacade);

				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				XMLUtils.addContentElement(respElem, "DATAMINFIXAVENC",
						df.format(new Timestamp(TimeUtils.clearTime(primeiroVencimento.getTime()))));

			}
			serviceCtx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
