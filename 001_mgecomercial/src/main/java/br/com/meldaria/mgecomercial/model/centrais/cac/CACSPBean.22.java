package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Element;

@SuppressWarnings("rawtypes")
public class CACSPBean implements SessionBean {

	/**
	 * Checks one note against the carrier already used by earlier notes. An empty codTransp skips
	 * the cross-note comparison.
	 */
	protected void validacaoTransportadora(BigDecimal codTransp, DynamicVO notaVO, Boolean permiteRateioExtraNota) throws Exception {
		BigDecimal codParcTranspUsado = notaVO.asBigDecimal("CODPARCTRANSP");

		if (BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSP")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00243", new Exception(
					String.format("Nota %s não possui Transportadora cadastrada! " +
							"Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA"))));

		// A final carrier is accepted only when TIPFRETE is "S".
		if (!BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSPFINAL")) && !isFreteIncluso(notaVO))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00244", new Exception(
					String.format("Nota %s possui frete 'Extra Nota' e possui Transportadora Final cadastrada! " +
							"Para notas com tipo de frete 'Extra Nota' a Transportadora Final não pode ser informada!", notaVO.asBigDecimal("NUNOTA"))));

		// With rateio allowed and freight included, the final carrier is the one compared.
		// Otherwise CODPARCTRANSP is compared.
		if (permiteRateioExtraNota && isFreteIncluso(notaVO)) {
			if (BigDecimalUtil.isEmpty(notaVO.asBigDecimal("CODPARCTRANSPFINAL")))
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00245", new Exception(
						String.format("Nota %s possui frete incluso e não possui Transportadora Final cadastrada! " +
								"Para notas com tipo de frete 'Incluso' é necessário informar a Transportadora Final!", notaVO.asBigDecimal("NUNOTA"))));

			codParcTranspUsado = notaVO.asBigDecimal("CODPARCTRANSPFINAL");
		}

		if (!BigDecimalUtil.isEmpty(codTransp) && codTransp.compareTo(codParcTranspUsado) != 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00246", new Exception(
					String.format("Nota %s com transportadora diferente! É necessário que a transportadora utilizada para o Frete Extra Nota seja igual em todas as notas selecionadas.",
							notaVO.asBigDecimal("NUNOTA"))));

	}

	/**
	 * Only "S" counts as included; null or any other value is extra-note freight.
	 */
	protected boolean isFreteIncluso(DynamicVO notaVO) {
		return "S".equals(notaVO.asString("TIPFRETE"));
	}

	public void incluirAlterarConhecimentoFrete(ServiceContext serviceCtx) throws MGEModelException {
		try {
			boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");

			Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			Element freteElem = XMLUtils.getRequiredChild(paramsElem, "frete");
			Element notasElem = XMLUtils.getRequiredChild(paramsElem, "notas");

			// Missing bill attributes become zero, so an absent VLRFRETE must be matched by notes
			// totalling zero.
			BigDecimal nufinFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "NUFIN");
			BigDecimal vlrFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "VLRFRETE");
			BigDecimal nroConhecFrete = XMLUtils.getAttributeAsBigDecimalOrZero(freteElem, "NUMCF");

			Collection<CACHelper.NotasConhecimentoFrete> notas = new ArrayList();
			BigDecimal totFreteRateado = BigDecimal.ZERO;
			for (Element notaElem : notasElem.getChildren("nota")) {
				CACHelper.NotasConhecimentoFrete nota = new CACHelper.NotasConhecimentoFrete();
				nota.nunota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				nota.vlrfrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "VLRFRETE");
				// The ICMS base and value per note are required only when this parameter is on;
				// otherwise they stay unset.
				if (isRatICMSFretCTE) {
					nota.baseIcmsFrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "BASEICMSFRETE");
					nota.icmsFrete = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "ICMSFRETE");
				}
				totFreteRateado = totFreteRateado.add(nota.vlrfrete);
				notas.add(nota);
			}

			// Compares as double so scale is ignored: 150.0 and 150.00 match. The note values must
			// add up to the bill total; with no notes this passes only when VLRFRETE is zero or
			// absent.
			if (totFreteRateado.doubleValue() != vlrFrete.doubleValue())
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00247", new Exception("Total de frete das notas não corresponde ao total do Conhecimento de Frete."));

			CACHelper cacHelper = new CACHelper();
			cacHelper.incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete, nroConhecFrete);
		} catch (Exception e) {
			// Every failure, validation errors included, goes through rollback before reaching the
			// caller.
			throwsMGEExceptionRollingBack(e);
		}
	}

	public void incluirAlterarDesenhoChapas(ServiceContext serviceCtx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistent = null;
			DynamicVO desenhoVO = null;

			Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(paramsElem, "NUNOTA");
			BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(paramsElem, "SEQUENCIA");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPROD");
			String unidadeMedida = XMLUtils.getAttributeAsString(paramsElem, "UNIDADE");
			// Any unit other than "CM", including a missing one, is treated as millimetres.
			BigDecimal diametroExt = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROEXT"), unidadeMedida);
			BigDecimal diametroInt = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROINT"), unidadeMedida);
			BigDecimal comprimento = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTO"), unidadeMedida);
			BigDecimal comprimentoOrelha1 = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTOORELHA1"), unidadeMedida);
			BigDecimal comprimentoOrelha2 = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "COMPRIMENTOORELHA2"), unidadeMedida);
			BigDecimal diametroCinta = this.convertToMeter(XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "DIAMETROCINTA"), unidadeMedida);
			String strTipo = XMLUtils.getAttributeAsString(paramsElem, "TIPO");
			BigDecimal qtdPecas = XMLUtils.getAttributeAsBigDecimal(paramsElem, "QTD");
			BigDecimal qtdMaterial = BigDecimal.ZERO;

			Element faces = null;

			// Calcula a quantidade necessária, dependendo do desenho
			if ("D".equals(strTipo)) {
				// Disc area πd²/4 in m². Example: 100 mm → 0.1 m → 0.007854 m².
				qtdMaterial = BigDecimal.valueOf(Math.PI).multiply(BigDecimal.valueOf(Math.pow(diametroExt.doubleValue(), 2))).divide(BigDecimal.valueOf(4),
						BigDecimalUtil.MATH_CTX);
			} else if ("A".equals(strTipo)) {
				// Ring area needs the outer diameter to be strictly larger, or the area would be
				// zero or negative.
				if (diametroExt.doubleValue() <= diametroInt.doubleValue())
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00249", new Exception(
							"Diâmetro externo precisa ser maior do que o diâmetro interno.\nNão é possível fazer o cálculo da área do desenho."));

				qtdMaterial = BigDecimal.valueOf(Math.PI).multiply(BigDecimal.valueOf(Math.pow(diametroExt.doubleValue(), 2) - Math.pow(diametroInt.doubleValue(), 2)))
						.divide(BigDecimal.valueOf(4), BigDecimalUtil.MATH_CTX);
			} else if ("B".equals(strTipo) || "C".equals(strTipo)) {
				// Types B and C need the faces element. Type C gives an area (length × total
				// width); type B uses the total width alone.
				faces = paramsElem.getChild("facesChapas");
				if (faces == null)
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00248",
							new Exception("Para o cálculo da área da chapa ou comprimento de vergalhão dobrado é necessário informar pelo menos uma face com a lagura válida."));

				// Soma a largura das faces
				BigDecimal largura = BigDecimal.ZERO;
				for (Element face : faces.getChildren("face")) {
					largura = largura.add(XMLUtils.getAttributeAsBigDecimalOrZero(face, "LARGURA"));
				}
				// Widths are summed in the request unit and converted once.
				largura = this.convertToMeter(largura, unidadeMedida);

				if ("C".equals(strTipo)) {
					qtdMaterial = comprimento.multiply(largura);
				} else {
					qtdMaterial = largura;
				}
			} else if ("V".equals(strTipo)) {
				// Fórmula = 2 * PI * (DiametroCinta / 2) + ComprimentoOrelha1 + ComprimentoOrelha2
				qtdMaterial = BigDecimal.valueOf(2).multiply(BigDecimal.valueOf(Math.PI))
						.multiply(diametroCinta.divide(BigDecimal.valueOf(2), BigDecimalUtil.MATH_CTX));
				// Circumference plus both ear lengths. Example: 0.2 m strap → 0.6283 m + ears.
				qtdMaterial = qtdMaterial.add(comprimentoOrelha1).add(comprimentoOrelha2);
			}

			// Pega o decimal da quantidade e o peso líquido do produto
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			int decimais = produtoVO.asInt("DECQTD");

			String nomeCampo = "Peso liq.";
			BigDecimal pesoLiq = null;
			// The custom weight-per-area field wins whenever the entity has it, even if it is
			// zero. The error below then shows that field's description instead of "Peso liq.".
			if (produtoVO.containsProperty("AD_PESOPORMQ")) {
				pesoLiq = produtoVO.asBigDecimalOrZero("AD_PESOPORMQ");
				nomeCampo = DataDictionaryUtils.getFieldMetadata("Produto", "AD_PESOPORMQ").getDescription();
			} else {
				pesoLiq = produtoVO.asBigDecimalOrZero("PESOLIQ");
			}

			if (pesoLiq.doubleValue() <= 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00250", new Exception("O peso líquido do produto está com valor incorreto. Verifique o cadastro do produto.\n"
						+ nomeCampo + " = " + pesoLiq));

			// Rounds to the product's DECQTD before multiplying by pieces. Example: 0.0314 m² ×
			// 7.85 = 0.24649, rounded to 2 decimals = 0.25, × 3 pieces = 0.75 rather than 0.73947.
			qtdMaterial = BigDecimalUtil.getRounded(qtdMaterial.multiply(pesoLiq), decimais);

			// Multiplica pela quantidade de peças
			qtdMaterial = qtdMaterial.multiply(qtdPecas);

			// Also fails for an unknown TIPO, which leaves the quantity at zero, and for a zero or
			// negative QTD.
			if (qtdMaterial.doubleValue() <= 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00251",
						new Exception("A quantidade negociada não está com um valor válido, verifique as informações do desenho.\nQuantidade = " + qtdMaterial));

			// Insere/Altera o ItemNota com a quantidade calculada
			Element itensElem = new Element("itens");
			Element itemElem = new Element("item");
			itemElem.addContent(new Element("NUNOTA").setText(nuNota.toString()));
			itemElem.addContent(new Element("SEQUENCIA").setText(sequencia == null ? null : sequencia.toString()));
			itemElem.addContent(new Element("CODPROD").setText(codProd.toString()));
			itemElem.addContent(new Element("QTDNEG").setText(qtdMaterial.toString()));
			itensElem.addContent(itemElem);

			CACHelper cacHelper = new CACHelper();
			BarramentoRegra.DadosBarramento dadosBarramento = cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensElem, true);

			// SEQUENCIA is read back from the first key the item operation touched, because it may
			// have been sent empty and then only exists after insertion. Everything below is keyed
			// by this value.
			DynamicVO itemNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", (EntityPrimaryKey) dadosBarramento.getPksEnvolvidas().iterator().next());
			sequencia = itemNotaVO.asBigDecimal("SEQUENCIA");

			// Insere/Altera um DetalheDesenhoChapas
			try {
				// Updates the existing drawing detail for the note and sequence, or creates one
				// keyed by them when none exists.
				persistent = dwfEntityFacade.findEntityByPrimaryKey("DetalheDesenhoChapas", new Object[] { nuNota, sequencia });
				desenhoVO = (DynamicVO) persistent.getValueObject();
				this.preencheCamposDesenhoChapas(desenhoVO, paramsElem);
				persistent.setValueObject((EntityVO) desenhoVO);
			} catch (FinderException fe) {
				desenhoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetalheDesenhoChapas");
				desenhoVO.setProperty("NUNOTA", nuNota);
				desenhoVO.setProperty("SEQUENCIA", sequencia);
				this.preencheCamposDesenhoChapas(desenhoVO, paramsElem);
				dwfEntityFacade.createEntity("DetalheDesenhoChapas", (EntityVO) desenhoVO);
			}

			// Remove e insere novamente as faces
			if (faces != null) {
				// All faces of this item are deleted first so the stored set matches the request;
				// faces left out of the request do not survive.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("FacesChapa", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));
				for (Element face : faces.getChildren("face")) {
					try {
						persistent = dwfEntityFacade.findEntityByPrimaryKey("FacesChapa", new Object[] { nuNota, sequencia, XMLUtils.getAttributeAsBigDecimal(face, "CODFACE") });
						DynamicVO faceChapaVO = (DynamicVO) persistent.getValueObject();
						faceChapaVO.setProperty("LARGURA", XMLUtils.getAttributeAsBigDecimal(face, "LARGURA"));
						faceChapaVO.setProperty("ANGULO", XMLUtils.getAttributeAsBigDecimal(face, "ANGULO"));
						persistent.setValueObject((EntityVO) faceChapaVO);
					} catch (FinderException fe) {
						DynamicVO faceChapaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FacesChapa");
						faceChapaVO.setProperty("NUNOTA", nuNota);
						faceChapaVO.setProperty("SEQUENCIA", sequencia);
						faceChapaVO.setProperty("CODFACE", XMLUtils.getAttributeAsBigDecimal(face, "CODFACE"));
						faceChapaVO.setProperty("LARGURA", XMLUtils.getAttributeAsBigDecimal(face, "LARGURA"));
						faceChapaVO.setProperty("ANGULO", XMLUtils.getAttributeAsBigDecimal(face, "ANGULO"));
						dwfEntityFacade.createEntity("FacesChapa", (EntityVO) faceChapaVO);
					}
				}
			}

			// Returns the effective sequence so the caller learns the one assigned to a new item.
			XMLUtils.addContentElement(serviceCtx.getBodyElement(), "sequencia", sequencia);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			// Closing in finally releases the session on both success and failure.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna o valor em metros, de acordo com a unidade de medida fornecida (milímetro ou centímetro)
	 * @param number é o número a ser convertido
	 * @param unidadeMedida é a unidade de medida do número
	 * @return número em metros
	 */
	private BigDecimal convertToMeter(BigDecimal number, String unidadeMedida) {
		// Only the exact "CM" selects centimetres; see the millimetre default below.
		if ("CM".equals(unidadeMedida))
			return this.convertCentimeterToMeter(number);

		return this.convertMillimeterToMeter(number);
	}

	/**
	 * Método auxiliar para padronizar a conversão de milímetros em metros
	 * @param number valor em mm a ser convertido em m
	 * @return valor em m
	 */
	private BigDecimal convertMillimeterToMeter(BigDecimal number) {
		// Example: 250 mm × 0.001 = 0.250 m.
		return number.multiply(BigDecimal.valueOf(0.001));
	}

	/**
	 * Método auxiliar para padronizar a conversão de centímetros em metros
	 * @param number valor em cm a ser convertido em m
	 * @return valor em m
	 */
	private BigDecimal convertCentimeterToMeter(BigDecimal number) {
		// Example: 25 cm × 0.01 = 0.25 m.
		return number.multiply(BigDecimal.valueOf(0.01));
	}

	/**
	 * Preenche os campos do VO de DetalheDesenhoChapas a partir dos parâmetros recebidos
	 */
	private void preencheCamposDesenhoChapas(DynamicVO desenhoVO, Element paramsElem) throws Exception {
		// The drawing bytes are stored only when decoding yields a value, so an update without
		// drawing content keeps the previous one.
		byte[] desenho = Base64Impl.decode(XMLUtils.getContentChildAsString(paramsElem, "desenho"));

		desenhoVO.setProperty("NOME", XMLUtils.getAttributeAsString(paramsElem, "NOME"));
		desenhoVO.setProperty("NOMEELEMENTO", XMLUtils.getAttributeAsString(paramsElem, "NOMEELEMENTO"));
		desenhoVO.setProperty("CODPROD", XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPROD"));
		desenhoVO.setProperty("QTD", XMLUtils.getAttributeAsBigDecimal(paramsElem, "QTD"));
		desenhoVO.setProperty("TIPO", XMLUtils.getAttributeAsString(paramsElem, "TIPO"));
		desenhoVO.setProperty("CODPECA", XMLUtils.getAttributeAsBigDecimal(paramsElem, "CODPECA"));
		desenhoVO.setProperty("UNIDADE", XMLUtils.getAttributeAsString(paramsElem, "UNIDADE"));

		if (desenho != null)
			desenhoVO.setProperty("DESENHO", desenho);

		// Measurements are stored as received, in the unit saved in UNIDADE, not in metres. Absent
		// ones are left untouched, so an update keeps the earlier values.
		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROEXT") != null)
			desenhoVO.setProperty("DIAMETROEXT", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROEXT"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROINT") != null)
			desenhoVO.setProperty("DIAMETROINT", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROINT"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA1") != null)
			desenhoVO.setProperty("COMPRIMENTOORELHA1", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA1"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA2") != null)
			desenhoVO.setProperty("COMPRIMENTOORELHA2", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTOORELHA2"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTO") != null)
			desenhoVO.setProperty("COMPRIMENTO", XMLUtils.getAttributeAsBigDecimal(paramsElem, "COMPRIMENTO"));

		if (XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROCINTA") != null)
			desenhoVO.setProperty("DIAMETROCINTA", XMLUtils.getAttributeAsBigDecimal(paramsElem, "DIAMETROCINTA"));
	}

}
