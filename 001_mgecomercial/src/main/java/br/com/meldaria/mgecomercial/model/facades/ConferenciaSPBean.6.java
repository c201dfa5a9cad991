package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConferenciaSPBean implements SessionBean {

	private SessionContext context;
	
	public void incluirVolumesProdutosExcluidosConferencia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuConf = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuConf");
            List produtos = param.getChildren("produto");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Map<BigDecimal, Object[]> produtosMap = new LinkedHashMap<BigDecimal, Object[]>();
            StringBuffer codProds = new StringBuffer();

            Iterator ite = produtos.iterator();
            while (ite.hasNext()) {
                Element produto = (Element)ite.next();

                BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
                String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");
                BigDecimal qtdVolumes = XMLUtils.getContentChildAsBigDecimal(produto, "QTDVOLUMES");

                // Keyed by CODPROD, so a product sent twice keeps only its last CONTROLE and
                // QTDVOLUMES; the LinkedHashMap keeps request order, but iteration below follows
                // the finder's order instead.
                produtosMap.put(codProd, new Object[]{controle, qtdVolumes});

                if (codProds.length() > 0) {
                    codProds.append(",");
                }
                codProds.append(codProd);
            }

            // The IN list is built from the request's CODPROD values without quoting, so an empty
            // "produto" list yields "IN ()"; each value must be numeric for the filter to parse.
            FinderWrapper finder = new FinderWrapper("Produto", "this.CODPROD IN (" + codProds.toString() + ")");
            // Products with IMPETIQCONF descending are processed first, so their volumes receive
            // the lower ORDEM numbers when getProximaOrdem hands out ascending positions.
            finder.setOrderBy("this.IMPETIQCONF DESC");
            Collection produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);

            Iterator ite1 = produtosVO.iterator();
            while (ite1.hasNext()) {
                DynamicVO prodVO = (DynamicVO)ite1.next();
                BigDecimal codProd = prodVO.asBigDecimal("CODPROD");

                // A CODPROD returned by the finder always came from the request, so this lookup
                // finds an entry; a request CODPROD with no Produto row is skipped silently.
                Object[] infoProduto = produtosMap.get(codProd);
                String controle = (String)infoProduto[0];
                BigDecimal qtdVolumes = (BigDecimal)infoProduto[1];

                // One volume with one empty item is created per unit of QTDVOLUMES, e.g. 3 gives
                // three volumes each holding the product with QTD 0; zero or negative creates
                // nothing, and fractions are truncated.
                for (int i = 0; i < qtdVolumes.intValue(); i++) {
                    DynamicVO volumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
                    volumeVO.setProperty("NUCONF", nuConf);
                    // ORDEM is read per volume, so each newly created volume must be visible to
                    // the next getProximaOrdem call within this session.
                    volumeVO.setProperty("ORDEM", getProximaOrdem(nuConf));
                    PersistentLocalEntity persistentVolume = dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) volumeVO);
                    // Re-read after creation to obtain the SEQVOL assigned on insert, which links
                    // the item to its volume.
                    volumeVO = (DynamicVO) persistentVolume.getValueObject();

                    DynamicVO itemVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemVolumeConferencia");
                    itemVolumeVO.setProperty("NUCONF", nuConf);
                    itemVolumeVO.setProperty("SEQVOL", volumeVO.asBigDecimal("SEQVOL"));
                    itemVolumeVO.setProperty("CODPROD", codProd);
                    itemVolumeVO.setProperty("CONTROLE", controle);

                    if ("S".equals(prodVO.asString("IMPETIQCONF"))) {
                        itemVolumeVO.setProperty("IMPRIMEAUTO", "S");
                    }

                    itemVolumeVO.setProperty("QTD", BigDecimal.ZERO);
                    itemVolumeVO.setProperty("QTDVOLPAD", BigDecimal.ZERO);

                    dwfEntityFacade.createEntity("ItemVolumeConferencia", (EntityVO)itemVolumeVO);
                }
            }
        } catch (Exception e) {
            // Any failure rolls back the whole request, so partly created volumes are not kept.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
        }
    }
	
	public void getDetalhesConferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);

			ctx.getBodyElement().addContent(helper.getDetalhesConferencia());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	public void getProdutosDisponiveisIncluirVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");

			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			ctx.getBodyElement().addContent(helper.getProdutosSemVolume());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void incluirProdutosVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuConf = XMLUtils.getAttributeAsBigDecimal(param, "nuConf");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(param, "nuNota");
			boolean isTodos = XMLUtils.getAttributeAsBoolean(param, "todos");
			
			ConferenciaHelper helper = new ConferenciaHelper(nuNota);
			
			if (isTodos) {
				
				Element produtos = helper.getProdutosSemVolume();

				List produto = produtos.getChildren("produto");

				incluirProdutosNoVolume(helper, produto, nroVolume, nuConf);

				// The count reported is the number of products without a volume found before
				// inclusion, not of rows changed.
				ctx.getBodyElement().setAttribute("qtdProdutosIncluidos", String.valueOf(produto.size()));
				
			} else {

				List produtos = param.getChildren("produto");
				incluirProdutosNoVolume(helper, produtos, nroVolume, nuConf);
				
			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * A volume number of -1 means a new volume is appended to the conference; any other value must
	 * match an existing ORDEM or COM_E00016 is raised. Items are validated one by one, so a
	 * failing item aborts after earlier ones were processed, relying on the caller's rollback.
	 */
	private void incluirProdutosNoVolume(ConferenciaHelper helper, List produtos, BigDecimal nroVolume, BigDecimal nuConf) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		final DynamicVO volumeVO;

		// intValue truncates, so only a value whose integer part is -1 selects a new volume, and a
		// null volume attribute raises a NullPointerException here.
		if (nroVolume.intValue() == -1){
			DynamicVO newVolumeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("VolumeConferencia");
			newVolumeVO.setProperty("NUCONF", nuConf);
			newVolumeVO.setProperty("ORDEM", getProximaOrdem(nuConf));

			volumeVO = (DynamicVO) dwfEntityFacade.createEntity("VolumeConferencia", (EntityVO) newVolumeVO).getValueObject();
		} else {
			Collection volume = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { nuConf, nroVolume }));
		
			if (volume.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00016", new Exception("Número de volume não encontrado: " + nroVolume));
			}
	
			volumeVO = (DynamicVO) volume.iterator().next();
		}

		Iterator ite = produtos.iterator();
		while (ite.hasNext()) {
			Element produto = (Element) ite.next();

			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(produto, "CODPROD");
			String strCodBarra = XMLUtils.getContentChildAsString(produto, "CODBARRA");
			String codVol = XMLUtils.getContentChildAsString(produto, "CODVOL");
			String controle = XMLUtils.getContentChildAsString(produto, "CONTROLE");
			BigDecimal qtdRestante = XMLUtils.getContentChildAsBigDecimal(produto, "RESTANTE");
			
			// A missing RESTANTE is treated as zero and rejected with COM_E00017.
			if (BigDecimalUtil.getValueOrZero(qtdRestante).doubleValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00017", new Exception("Não é possível incluir um produto com Qtd. Restante com valor Zero."));
			}

			/*
			 * Converte a qtd. para o volume padrão antes de validar.
			 */
			BigDecimal qtdRestanteVolPadrao = ConferenciaHelper.getVolumePadrao(codProd, controle, codVol, qtdRestante);

			// validar se a qtd. que está sendo colocada no volume não é maior que as qtd. que estão nos volumes.
			helper.validarQtdMaiorVolumes(codProd, controle, qtdRestanteVolPadrao);

			// All six fields form the item's identity in the volume; a differing bar code or unit
			// produces a separate item rather than adding to an existing one.
			Collection itensVolume = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] { nuConf,
					volumeVO.asBigDecimal("SEQVOL"), strCodBarra, codProd, controle, codVol }));

			incluirAtualizarItemVolume(itensVolume, volumeVO, strCodBarra, codProd, codVol, controle, qtdRestante);
		}
	}

	public void incluirExcluirProdutoVolume(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			final Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			BigDecimal numConferencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "numConf");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuNota");
			BigDecimal nroVolume = XMLUtils.getAttributeAsBigDecimal(param, "volume");
			String strCodBarra = XMLUtils.getRequiredAttributeAsString(param, "codBarra");
			String strControle = XMLUtils.getAttributeAsString(param, "controle");
			BigDecimal qtdConf = XMLUtils.getAttributeAsBigDecimalOrZero(param, "qtdConf");
			boolean isInclusao = XMLUtils.getAttributeAsBoolean(param, "isInclusao");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ConferenciaHelper conferenHelper = new ConferenciaHelper(nuNota);

			// Resolves product, unit and control from the bar code for this note; a null codProd
			// means the code matched nothing.
			ConferenciaHelper.InfoProdutoConferencia inf = conferenHelper.getInfoProduto(strCodBarra, strControle);

			if (inf.codProd == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00018", new Exception("Não foi encontrado produto com o código de barras: " + strCodBarra));
			}

			DynamicVO produtoVO = null;

			try {
				produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { inf.codProd });
			} catch (FinderException fe) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00019", new Exception(String.format("Não foi econtrado produto cadastrado com o código: %s e Cód. barras: %s.", inf.codProd, strCodBarra)));
			}

			// When the bar code carries no unit, the product's base unit is used for matching and
			// conversion.
			if (inf.codVol == null) {
				inf.codVol = produtoVO.asString("CODVOL");
			}
			
			// Control is demanded only when the product's TIPCONTEST is not one of "N" or "E", no
			// control was supplied and the "com.utiliza.controle" parameter is on; the client then
			// gets the control type, list and title and the request ends without changes.
			if (("N-E".indexOf(produtoVO.asString("TIPCONTEST")) == -1) && (StringUtils.getEmptyAsNull(inf.controle) == null) && MGECoreParameter.getParameterAsBoolean("com.utiliza.controle")) {

				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "exigeControle", "true");

				Element tipContest = new Element("TIPCONTEST");
				tipContest.setText(produtoVO.asString("TIPCONTEST"));
				ctx.getBodyElement().addContent(tipContest);

				Element listaContest = new Element("LISCONTEST");
				listaContest.setText(produtoVO.asString("LISCONTEST"));
				ctx.getBodyElement().addContent(listaContest);

				Element tituloContest = new Element("TITCONTEST");
				tituloContest.setText(produtoVO.asString("TITCONTEST"));
				ctx.getBodyElement().addContent(tituloContest);

				return;
			}
			
			if (isInclusao) {

				/*
				 * Converte a qtd. para o volume padrão antes de validar.
				 */
				BigDecimal qtdRestanteVolPadrao = ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, qtdConf);
				conferenHelper.validarQtdMaiorVolumes(inf.codProd, inf.controle, qtdRestanteVolPadrao);	
				
				Collection itensConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DetalhesConferencia",
						"this.NUCONF = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] { 
								numConferencia, strCodBarra, inf.codProd, inf.controle, inf.codVol }));

				if (itensConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00022", new Exception(String.format("Não foi encontrado uma conferência para o produto %s e Cód. Barras %s.", inf.codProd, strCodBarra)));
				}

				DynamicVO itemConferenciaVO = (DynamicVO) itensConferencia.iterator().next();

				// -1 is passed on as null so atualizaVolumes treats the item as having no specific
				// volume.
				if (nroVolume.intValue() == -1){
					nroVolume = null;
				}
				
				atualizaVolumes(ctx.getBodyElement(), itemConferenciaVO, nroVolume, qtdConf);
				
			} else {

				// Removal needs an explicit volume number; the ORDEM, not SEQVOL, identifies it in
				// the request.
				Collection volumeConferencia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("VolumeConferencia", "this.NUCONF = ? AND this.ORDEM = ?", new Object[] { numConferencia, nroVolume }));

				if (volumeConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00020", new Exception(String.format("Não foi encontrado o volume %s para a conferência %s.", nroVolume, numConferencia)));
				}

				DynamicVO volumeVO = (DynamicVO) volumeConferencia.iterator().next();

				Collection itensConferencia = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.SEQVOL = ? AND this.CODBARRA = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ?", new Object[] {
						numConferencia, volumeVO.asBigDecimal("SEQVOL"), strCodBarra, inf.codProd, inf.controle, inf.codVol }));

				if (itensConferencia.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00021", new Exception(String.format("Produto %s com unidade %s, não encontrado no volume %s para ser removido.", inf.codProd, inf.codVol, nroVolume)));
				}

				PersistentLocalEntity persistent = (PersistentLocalEntity) itensConferencia.iterator().next();
				DynamicVO itemVolumeVO = (DynamicVO) persistent.getValueObject();
				
				// A removal equal to or above the stored quantity deletes the item, e.g. QTD 5
				// minus 5 removes the row, while QTD 5 minus 2 keeps it with QTD 3 and QTDVOLPAD
				// recomputed from 3.
				if (itemVolumeVO.asBigDecimalOrZero("QTD").doubleValue() > qtdConf.doubleValue()) {
					itemVolumeVO.setProperty("QTD", itemVolumeVO.asBigDecimalOrZero("QTD").subtract(qtdConf));
					
					itemVolumeVO.setProperty("QTDVOLPAD", ConferenciaHelper.getVolumePadrao(inf.codProd, inf.controle, inf.codVol, itemVolumeVO.asBigDecimal("QTD")));
					
					persistent.setValueObject((EntityVO)itemVolumeVO);  
				}else{
					persistent.remove();
				}

			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}

	}	

	/**
	 * True only when the configuration's OBTERQTDBALANCA is one of "B" or "S" and the unit is
	 * marked in TGFVOL with UTILICONFPESO "S".
	 */
	private boolean aferidoPelaBalanca(DynamicVO cfgVO, String codVol) throws Exception {
		// escapa aspas simples para não quebrar o filtro SQL
		String codVolSql = codVol == null ? null : codVol.replace("'", "''");
		// The null check must precede indexOf, which would otherwise throw on a null configuration
		// value.
		return ( (cfgVO.asString("OBTERQTDBALANCA") != null) && ("B-S".indexOf(cfgVO.asString("OBTERQTDBALANCA")) > -1) && "S".equals(NativeSql.getString("UTILICONFPESO", "TGFVOL", "CODVOL = '" + codVolSql + "'")));
	}


}
