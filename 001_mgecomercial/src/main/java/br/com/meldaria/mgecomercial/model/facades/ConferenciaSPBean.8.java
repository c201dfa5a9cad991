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
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {

	private static String FORMACAO_VOLUMES_DETALHADA = "D";
	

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

	private void salvarItemConferidoInterno(ServiceContext ctx, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
		String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
		// This keeps the barcode exactly as scanned, before the sequence suffix is cut from
		// strCodBarra, and it is stored as CODBARRA of SequenciaLote.
		String strCodBarConferido = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
		String strControle = XMLUtils.getAttributeAsString(param, "controle");
		BigDecimal qtdConf = XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdConf");
		boolean substituirProduto = XMLUtils.getAttributeAsBoolean(param, "substituirProduto");
		BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
		BigDecimal pesoLiquido = XMLUtils.getAttributeAsBigDecimal(param, "pesoLiquido");
		BigDecimal pesoBruto = XMLUtils.getAttributeAsBigDecimal(param, "pesoBruto");
		Element series = XMLUtils.getChild(param, "series");
		Element ids = XMLUtils.getChild(param, "ids");

		// The scanned volume is published on the session so that code run during entity
		// persistence can read the current volume.
		JapeSession.putProperty("br.com.meldaria.volume.conferencia.atual", nroVolume);

		String parameterValue = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.formatacao.codbarra"));

		boolean gravarCodigoBarraComposto = false;
		boolean usaCodBarraComposto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgecom.nome.procedure.para.tratar.codigo.barras.composto")) != null;
		ConferenciaHelper.InfoProdutoConferencia inf = null;
		ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);
		DynamicVO configConferenciaVO = conferenHelper.getConfiguracaoConferencia();
		String strCodBarId = null;
		// With sequence barcodes, the part after the separator is an identifier for SequenciaLote
		// and only the part before it is looked up as the barcode. For "ABC#7" with separator "#",
		// the code is "ABC" and the id is "7"; for "ABC#", the id stays null.
		if (configConferenciaVO.asBoolean("USASEQCODBAR") && !StringUtils.isEmpty(configConferenciaVO.asString("SEPSEQCODBAR"))) {
			String separator = configConferenciaVO.asString("SEPSEQCODBAR");
			int index = strCodBarra.indexOf(separator);
			if (index > -1) {
				if (!StringUtils.isEmpty(strCodBarra.substring(index + separator.length()))) {
					strCodBarId = strCodBarra.substring(index + separator.length());
				}
				strCodBarra = strCodBarra.substring(0, index);
			}
		}

		boolean processouCodigoBarrasComposto = false;
		if (usaCodBarraComposto) {
			gravarCodigoBarraComposto = MGECoreParameter.getParameterAsBoolean("com.permite.composicao.conferencia.codigo.barra.entrada");
			CodigoBarraComposto bar = getCodigoBarraComposto(strCodBarra);
			if (bar != null) {
				processouCodigoBarrasComposto = true;
				inf = conferenHelper.getInfoProduto(bar.codigoBarra, bar.controle);
			}
		}

		if (!processouCodigoBarrasComposto) {
			if (parameterValue != null) {
				boolean formatacaoCodbarraIniciandoCom2 = MGECoreParameter.getParameterAsBoolean("com.formatacao.codbarra.iniciando.com2");

				// Only barcodes starting with '2', which the scale may print with weight or
				// quantity, go through the composed parser. An empty codBarra throws here.
				if (formatacaoCodbarraIniciandoCom2 && ('2' == strCodBarra.charAt(0))) {
					boolean usaCodBarraConferencia = MGECoreParameter.getParameterAsBoolean("com.conferencia.codigo.barra2");

					if (usaCodBarraConferencia) {
						try {
							inf = conferenHelper.getInfoProduto(strCodBarra, strControle);
						} catch (Exception ignored) {
						}
					}

					if (inf == null) {
						BigDecimal codProd = null;
						try {
							LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra processador = new LancadorItensCodigoBarrasHelper.ProcessadorCodigoBarra(dwfEntityFacade);

							Map<String, Object> result = processador.parseCodigoBarras(strCodBarra, TimeUtils.buildTimestamp(strControle));

							codProd = (BigDecimal) result.get("CODPROD");

							DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
							String tipoContagem = getTipoContagem(configConferenciaVO, produtoVO);
							// With cumulative counting, the quantity embedded in the barcode
							// replaces the quantity sent by the client.
							if ("C".equals(tipoContagem)) {
								qtdConf = (BigDecimal) result.get("QTD");
							}

							if ("S".equals(produtoVO.asString("USACODBARRASQTD")) && !"C".equals(tipoContagem)) {
								throw SKError.registry(TSLevel.ERROR, "COM_E00023", new Exception("Produto configurado para usar 'Código de barras com quantidade', a configuração da conferência deve ter o Tipo de Contagem Cumulativa."));
							}

							String controle = (strControle == null ? " " : strControle);
							inf = conferenHelper.getInfosProduto(codProd, qtdConf, controle);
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

		// Every lookup path must have produced inf; if none ran, inf is null and this line throws
		// before the check.
		if (inf.codProd == null) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00025", new Exception("Não foi encontrado produto com o código de barras: " + strCodBarra));
		}

		DynamicVO produtoVO = null;
		try {
			produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { inf.codProd });
		} catch (FinderException fe) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00026", new Exception(String.format("Não foi encontrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
		}

		// With no storage unit, no positive net weight, and a client able to choose, the request
		// is cancelled so the user picks a storage movement unit first.
		if (inf.codUma == null && BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) <= 0 && ServiceContext.getCurrent().clientEventIsRegistered("client.event.produtos.escolha.unidade.mov.armazenamento")) {
			Collection<Map<String, String>> pumas = getUnidadesMovimetacaoArmazenagem(inf.codProd);
			if (!pumas.isEmpty()) {
				ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", buildUnidadesMovimetacaoArmazenagemXML(pumas, BigDecimal.ZERO, produtoVO.asBigDecimalOrZero("DECQTD")));
				throw SKError.registry(TSLevel.ERROR, "COM_E00024", new ServiceCanceledException());
			}

			// When a net weight was sent and the scale is used, the unit choice is still offered,
			// but the item is saved anyway.
			if(pesoLiquido != null && !"N".equals(configConferenciaVO.asString("OBTERQTDBALANCA"))) {
				ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", buildUnidadesMovimetacaoArmazenagemXML(pumas, BigDecimal.ZERO, produtoVO.asBigDecimalOrZero("DECQTD")));
			}
		}

		if ("S".equals(produtoVO.asString("EXCLUIRCONF"))) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00027", new Exception(String.format("Produto %s não é utilizado no processo de conferência.", produtoVO.asBigDecimal("CODPROD"))));
		}

		if (inf.codVol == null) {
			inf.codVol = produtoVO.asString("CODVOL");
		}

		inf.referencia = produtoVO.asString("REFERENCIA");
		inf.refForn = produtoVO.asString("REFFORN");

		Boolean permiteIgnorarLote = MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		Boolean conferenciaIgnoraControlePorLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE");
		// Lot control is ignored only when the product is lot-controlled ("L") and both the global
		// parameter and the conference configuration allow it.
		Boolean ignorarControle = "L".equals(produtoVO.asString("TIPCONTEST")) && permiteIgnorarLote && conferenciaIgnoraControlePorLote;
		Boolean explodirLote = configConferenciaVO.asBoolean("EXPLODIRLOTE");

		if (aferidoPelaBalanca(configConferenciaVO, inf.codVol)) {
			if (BigDecimalUtil.getValueOrZero(inf.codUma).compareTo(BigDecimal.ZERO) > 0) {
				DynamicVO unidadeMoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeMovimentacaoArmazenagem", new Object[] { inf.codUma });
				BigDecimal pesoUnidade = unidadeMoVo.asBigDecimalOrZero("PESO");
				if (pesoUnidade.compareTo(BigDecimal.ZERO) > 0) {
					// The scale reading includes the container, so when it exceeds the unit weight
					// the reading becomes the gross weight and the net quantity is reading minus
					// container. A reading of 12.5 with PESO 0.5 gives pesoBruto 12.5 and qtdConf
					// 12.0.
					if (qtdConf.compareTo(pesoUnidade) > 0) {
						pesoBruto = qtdConf;
						qtdConf = pesoBruto.subtract(pesoUnidade, BigDecimalUtil.MATH_CTX);
					} else {
						if (ServiceContext.getCurrent().clientEventIsRegistered("client.event.produtos.escolha.unidade.mov.armazenamento")) {
							Element unidadesMovProduto = buildUnidadesMovimetacaoArmazenagemXML(getUnidadesMovimetacaoArmazenagem(inf.codProd), inf.codUma, produtoVO.asBigDecimalOrZero("DECQTD"));
							XMLUtils.addAttributeElement(unidadesMovProduto, "pesoMenorUnidade", true);
							XMLUtils.addAttributeElement(unidadesMovProduto, "pesoAferido", qtdConf.toString());
							ServiceContext.getCurrent().addClientEvent("client.event.produtos.escolha.unidade.mov.armazenamento", unidadesMovProduto);
							throw SKError.registry(TSLevel.ERROR, "COM_E00765", new ServiceCanceledException());
						}
					}
				}
			} else if (BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) > 0) {
				qtdConf = pesoLiquido;
			}
		}

		boolean produtoUsaSerie = (configConferenciaVO.asBoolean("CONFPORSERIE") && "E".equals(produtoVO.asString("TIPCONTEST")));

		// The N-E test is a substring test: a TIPCONTEST of "N", "E", "-" or "N-E" passes, and a
		// null TIPCONTEST makes indexOf throw. Any other type only passes with a control already
		// resolved, with com.utiliza.controle off, or with lot control ignored; otherwise the else
		// branch asks the client for the control.
		if ((("N-E".indexOf(produtoVO.asString("TIPCONTEST")) != -1) && (!produtoUsaSerie || series != null)) || StringUtils.getEmptyAsNull(inf.controle) != null ||
				!MGECoreParameter.getParameterAsBoolean("com.utiliza.controle") || ignorarControle) {

			if (("C".equals(configConferenciaVO.asString("PRODUTOSFORAPED")) || "X".equals(configConferenciaVO.asString("PRODUTOSFORAPED")))) {
				conferenHelper.validarProdutosForaPedido(inf, ignorarControle, explodirLote);
			}

			if (explodirLote && conferenHelper.isConferenciaEntrada()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00028", new Exception("Não é possível utilizar a opção <b>'Detalhar lote pela conferência'</b> em Conferências de Entrada (Pedidos e Notas de Compra)."));
			}

			BigDecimal qtdIdentificadores = produtoVO.asBigDecimal("QTDIDENTIF");
			String opcaoTelaExigeIdent = XMLUtils.getAttributeAsString(param, "exigeIdentificadores");
			boolean telaIgnoraIdentificadores = ((opcaoTelaExigeIdent != null) && "N".equals(opcaoTelaExigeIdent));

			if ((!telaIgnoraIdentificadores && (ids == null) && !"N".equals(configConferenciaVO.asString("EXIGEIDENTIFPROD")) && qtdIdentificadores != null
					&& StringUtils.getEmptyAsNull(produtoVO.asString("TIPOIDENTIF")) != null
					&& ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.mgecom.busca.identificador.produto"))) {

				Element prod = new Element("produto");
				prod.setAttribute("qtdIdentificador", String.valueOf(qtdIdentificadores));
				prod.setAttribute("tipoIdentificador", produtoVO.asString("TIPOIDENTIF"));
				prod.setAttribute("codProd", String.valueOf(produtoVO.asBigDecimal("CODPROD")));
				prod.setAttribute("exigIdentif", configConferenciaVO.asString("EXIGEIDENTIFPROD"));
				addIdentificadoresUsados(jdbc, prod, inf.codProd, numConferencia);
				XMLUtils.addAttributeElement(prod, "qtdConf", qtdConf);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.busca.identificador.produto", prod);

				throw SKError.registry(TSLevel.ERROR, "COM_E00765", new ServiceCanceledException());
			}
			DynamicVO itemConferenciaVO = null;
			PersistentLocalEntity itemConferenciaEntity = null;
			boolean removerCopiasDetalhesConferencia = false;
			// On a recount, the pending copy (COPIA = 'S') of the same item is reused as the
			// recounted row, and the other copies of the product/control are removed.
			if (conferenHelper.isRecontagem()) {
				FinderWrapper finder = null;
				if (ignorarControle) {
					finder = new FinderWrapper("DetalhesConferencia", "this.COPIA = 'S' AND this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.codVol });
				} else {
					finder = new FinderWrapper("DetalhesConferencia",
							"this.COPIA = 'S' AND this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol });
				}
				finder.setOrderBy("this.SEQCONF");
				Collection itensConferenciaCopia = dwfEntityFacade.findByDynamicFinder(finder);
				// Only the first copy in SEQCONF order is used.
				if (itensConferenciaCopia.size() != 0) {
					itemConferenciaEntity = (PersistentLocalEntity) itensConferenciaCopia.iterator().next();
					itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
					if (FORMACAO_VOLUMES_DETALHADA.equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
						if (ctx.clientEventIsRegistered("client.event.volumes.produto.recontado")) {
							Collection itensVolumes = null;
							if (ignorarControle) {
								itensVolumes = dwfEntityFacade.findByDynamicFinderAsVO(
										new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ? ",
												new Object[] { numConferencia, strCodBarra, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CODVOL") }));
							} else {
								itensVolumes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemVolumeConferencia",
										"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
										new Object[] { numConferencia, strCodBarra, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CONTROLE"), itemConferenciaVO.asString("CODVOL") }));
							}
							// A warning is raised only when the item was spread over more than one
							// volume, because those quantities must be redistributed.
							if (!itensVolumes.isEmpty() && itensVolumes.size() > 1) {
								StringBuffer sequencias = new StringBuffer();
								Iterator ite = itensVolumes.iterator();
								while (ite.hasNext()) {
									DynamicVO itemVolumeVO = (DynamicVO) ite.next();
									if (sequencias.length() > 0) {
										sequencias.append(",");
									}
									sequencias.append(itemVolumeVO.asBigDecimal("SEQVOL"));
								}
								FinderWrapper finderVolume = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.SEQVOL IN (" + sequencias + ") ",
										new Object[] { numConferencia });
								finderVolume.setOrderBy("this.ORDEM");
								Collection volumes = dwfEntityFacade.findByDynamicFinderAsVO(finderVolume);
								StringBuffer numerosVolumes = new StringBuffer();
								Iterator ite1 = volumes.iterator();
								while (ite1.hasNext()) {
									DynamicVO volumeVO = (DynamicVO) ite1.next();
									if (numerosVolumes.length() > 0) {
										numerosVolumes.append(", ");
									}
									numerosVolumes.append(volumeVO.asBigDecimal("ORDEM"));
								}
								Element avisosElem = new Element("avisos");
								Element aviso = new Element("aviso");
								aviso.addContent(String.format(
										"A quantidade do produto %s - %s estava distribuída no(s) volume(s) %s.\nSerá necessário distribuir a quantidade deste produto novamente nos volumes.",
										itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("Produto.DESCRPROD"), numerosVolumes));
								avisosElem.addContent(aviso);
								ctx.addClientEvent("client.event.volumes.produto.recontado", avisosElem);
							}
						}
						// In detailed volume formation the recount copy is deleted and recreated
						// as a new DetalhesConferencia, not updated in place. The entity reference
						// is then the new one, so the later setValueObject targets the recreated
						// row.
						itemConferenciaEntity.remove();
						itemConferenciaVO.setProperty("COPIA", null);
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						itemConferenciaEntity = dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
						itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
						removerCopiasDetalhesConferencia(numConferencia, inf.codProd, inf.controle, dwfEntityFacade);
					} else {
						itemConferenciaVO.setProperty("COPIA", null);
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						// Removal is deferred until the reused row has been saved below.
						removerCopiasDetalhesConferencia = true;
					}
				} else {
					removerCopiasDetalhesConferencia(numConferencia, inf.codProd, inf.controle, dwfEntityFacade);
				}
			}
			if (itemConferenciaVO == null) {
				Collection itensConferencia = null;
				if (ignorarControle) {
					itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalhesConferencia",
							"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.codVol }));
				} else {
					itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("DetalhesConferencia",
							"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?",
							new Object[] { numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol }));
				}

				if (itensConferencia.size() != 0) {
					itemConferenciaEntity = (PersistentLocalEntity) itensConferencia.iterator().next();
					itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
					// With per-piece counting ("P"), a repeated barcode replaces the quantity, and
					// its series are cleared, only when the client confirms substitution;
					// otherwise the client is told the product already exists and nothing is
					// saved. Other counting types add the new quantity to the existing one.
					if ("P".equals(getTipoContagem(configConferenciaVO, produtoVO))) {
						if (!substituirProduto) {
							XMLUtils.setAttibuteValue(ctx.getBodyElement(), "jaExisteProduto", "true");
							return;
						}
						itemConferenciaVO.setProperty("QTDCONF", qtdConf);
						ControleSerieHelper.removeSerieConferencia(itemConferenciaVO.asBigDecimal("NUCONF"), itemConferenciaVO.asBigDecimal("SEQCONF"), null);
					} else {
						itemConferenciaVO.setProperty("QTDCONF", itemConferenciaVO.asBigDecimal("QTDCONF").add(qtdConf));
					}
				}
			}
			if (itemConferenciaVO == null) {
				// novo item de conferência

				itemConferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetalhesConferencia");
				itemConferenciaVO.setProperty("NUCONF", numConferencia);
				itemConferenciaVO.setProperty("CODBARRA", strCodBarra);
				itemConferenciaVO.setProperty("CODPROD", inf.codProd);
				itemConferenciaVO.setProperty("CODVOL", inf.codVol);
				itemConferenciaVO.setProperty("CONTROLE", inf.controle);
				itemConferenciaVO.setProperty("QTDCONF", qtdConf);

			}

			// QTDCONFVOLPAD is derived from the total QTDCONF, so it is recomputed on every scan.
			itemConferenciaVO.setProperty("QTDCONFVOLPAD", ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, itemConferenciaVO.asBigDecimal("QTDCONF")));
			if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.decimais.itens.conferencia")) {
				BigDecimal qtdNegNota = NativeSql.getBigDecimal("QTDNEG", "TGFITE", "NUNOTA = ? AND CODPROD = ? AND CODVOL = ?",
						new Object[] { nuNota, inf.codProd, inf.codVol });
				if (qtdNegNota != null) {
					BigDecimal qtdConfVolPad = itemConferenciaVO.asBigDecimalOrZero("QTDCONFVOLPAD");
					// The rounding follows the scale of the order quantity; for a scale of 0 the
					// computed scale is kept. For QTDNEG 10.000 the value is rounded to 3
					// decimals.
					int decQtd = qtdNegNota.scale();

					if (decQtd == 0) {
						decQtd = qtdConfVolPad.scale();
					}
					itemConferenciaVO.setProperty("QTDCONFVOLPAD", BigDecimalUtil.getRounded(qtdConfVolPad, decQtd));
				}
			}

			if (FORMACAO_VOLUMES_DETALHADA.equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
				atualizaVolumes(ctx.getBodyElement(), itemConferenciaVO, nroVolume, qtdConf);
			}

			if (itemConferenciaEntity == null) {
				dwfEntityFacade.createEntity("DetalhesConferencia", (EntityVO) itemConferenciaVO);
			} else {
				// This flag tells the entity update not to revalidate volume formation, since
				// volumes were already adjusted above.
				JapeSessionContext.putProperty("br.com.meldaria.ignorar.validacao.formacao.volumes", Boolean.TRUE);
				itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
			}

			// Series are added after the item is persisted, because they reference its
			// NUCONF/SEQCONF.
			if (produtoUsaSerie && series != null) {
				final BigDecimal nuConf = itemConferenciaVO.asBigDecimal("NUCONF");
				final BigDecimal seqConf = itemConferenciaVO.asBigDecimal("SEQCONF");
				Element records = series.getChild("records");
				XMLUtils.iterateOnChildren("row", records, new XMLUtils.ChildIterator() {
					public void nextChild(Element elem) throws Exception {
						String serie = XMLUtils.getContentChildAsString(elem, "SERIE");
						ControleSerieHelper.ParamsSerieConferencia params = new ControleSerieHelper.ParamsSerieConferencia();
						params.setNuConf(nuConf);
						params.setSeqConf(seqConf);
						params.setSerie(serie);
						ControleSerieHelper.incluirSerieConferencia(params);
					}
				});
			}

			if (gravarCodigoBarraComposto && produtoVO.asBoolean("CODBARCOMP")) {
				DynamicVO barCompVO = null;
				try {
					barCompVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCodBarComposto", new Object[] { strCodBarra });
				} catch (FinderException ignored) {
				}
				// A composed barcode already registered is handed to the duplicate handler instead
				// of being recorded twice.
				if (barCompVO != null) {
					tratarCodigoBarraCompostoJaConferido(strCodBarra, nuNota);
				} else {
					barCompVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConferenciaCodBarComposto");
					barCompVO.setProperty("CODBARCOMP", strCodBarra);
					barCompVO.setProperty("NUNOTA", nuNota);
					barCompVO.setProperty("SEQUENCIA", getSequencia(nuNota, inf.controle, inf.codProd));
					barCompVO.setProperty("NUCONF2", itemConferenciaVO.asBigDecimal("NUCONF"));
					barCompVO.setProperty("SEQCONF2", itemConferenciaVO.asBigDecimal("SEQCONF"));
					dwfEntityFacade.createEntity("ConferenciaCodBarComposto", (EntityVO) barCompVO);
				}
			}

			if (configConferenciaVO.asBoolean("USASEQCODBAR") && !StringUtils.isEmpty(strCodBarId)) {
				try {
					// Finding the sequence means it was already counted for this item, so an error
					// is raised; only FinderException leads to insertion.
					dwfEntityFacade.findEntityByPrimaryKey("SequenciaLote", new Object[] { itemConferenciaVO.asBigDecimal("NUCONF"), itemConferenciaVO.asBigDecimal("SEQCONF"), strCodBarId });
					throw SKError.registry(TSLevel.ERROR, "COM_E00029", new IllegalStateException("A sequencia \"" + strCodBarId + "\" já foi conferida para o lote \"" + inf.controle + "\"."));
				} catch (FinderException e) {
					DynamicVO seqLoteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SequenciaLote");
					seqLoteVO.setProperty("NUCONF", itemConferenciaVO.asBigDecimal("NUCONF"));
					seqLoteVO.setProperty("SEQCONF", itemConferenciaVO.asBigDecimal("SEQCONF"));
					seqLoteVO.setProperty("IDENTIFICADOR", strCodBarId);
					seqLoteVO.setProperty("CODBARRA", strCodBarConferido);
					dwfEntityFacade.createEntity("SequenciaLote", (EntityVO) seqLoteVO);
				}
			}
			if (removerCopiasDetalhesConferencia) {
				removerCopiasDetalhesConferencia(numConferencia, itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asString("CONTROLE"), dwfEntityFacade);
			}
			if (ids != null) {
				String nomeId = XMLUtils.getAttributeAsString(ids, "nomeId");
				int group = getMaxAgrupamento(numConferencia, itemConferenciaVO.asBigDecimal("SEQCONF"));
				int idCount = 0;
				for (Element id : ids.getChildren("id")) {
					// Identifiers are grouped in blocks of QTDIDENTIF, starting at the current
					// maximum group. With group 3 and QTDIDENTIF 2, ids 0-1 go to group 3 and ids
					// 2-3 to group 4. qtdIdentificadores comes from the product and is not checked
					// for null here, so this needs a product with QTDIDENTIF set when ids are
					// sent.
					incluirIdProduto(dwfEntityFacade, numConferencia, itemConferenciaVO.asBigDecimal("SEQCONF"), nomeId,
							new BigDecimal(group + Math.floor(idCount++ / qtdIdentificadores.doubleValue())), XMLUtils.getContentAsString(id));
				}
			}

			// A weight record and its label are made only for scale-measured units that had a
			// storage unit or a positive net weight, which matches the cases where qtdConf was
			// adjusted above.
			if (aferidoPelaBalanca(configConferenciaVO, inf.codVol) &&
					(BigDecimalUtil.getValueOrZero(inf.codUma).compareTo(BigDecimal.ZERO) > 0 || BigDecimalUtil.getValueOrZero(pesoLiquido).compareTo(BigDecimal.ZERO) > 0)) {
				DynamicVO pesoConferenciaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PesoConferencia");
				pesoConferenciaVo.setProperty("NUCONF", itemConferenciaVO.asBigDecimal("NUCONF"));
				pesoConferenciaVo.setProperty("SEQCONF", itemConferenciaVO.asBigDecimal("SEQCONF"));
				pesoConferenciaVo.setProperty("PESOLIQUIDO", pesoLiquido);
				pesoConferenciaVo.setProperty("PESOBRUTO", pesoBruto);
				dwfEntityFacade.createEntity("PesoConferencia", (EntityVO) pesoConferenciaVo);
				conferenHelper.imprimeEtiqueta(configConferenciaVO.asBigDecimal("NUETIQPESO"), pesoConferenciaVo.asBigDecimal("CODPCON"), pesoConferenciaVo.asBigDecimal("NUCONF"), pesoConferenciaVo.asBigDecimal("SEQCONF"));
			}

			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", inf.codProd.toString());
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codVol", StringUtils.getNullAsEmpty(inf.codVol));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "controle", StringUtils.getNullAsEmpty(inf.controle));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "seqConf", itemConferenciaVO.asBigDecimal("SEQCONF"));
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "referencia", inf.referencia);
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "refForn", inf.refForn);

		} else {
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");
			if (produtoUsaSerie) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "conferenciaSerie", "true");
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "codProd", produtoVO.asBigDecimal("CODPROD"));
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descrProd", produtoVO.asString("DESCRPROD"));
			}
			Element tipContest = new Element("TIPCONTEST");
			tipContest.setText(produtoVO.asString("TIPCONTEST"));
			ctx.getBodyElement().addContent(tipContest);
			Element listaContest = new Element("LISCONTEST");
			listaContest.setText(produtoVO.asString("LISCONTEST"));
			ctx.getBodyElement().addContent(listaContest);
			Element tituloContest = new Element("TITCONTEST");
			tituloContest.setText(produtoVO.asString("TITCONTEST"));
			ctx.getBodyElement().addContent(tituloContest);
		}
	}

}
