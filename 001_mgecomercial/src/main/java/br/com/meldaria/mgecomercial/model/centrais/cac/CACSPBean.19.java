package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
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
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class CACSPBean implements SessionBean
{

	public void desligarNota(ServiceContext serviceContext) throws MGEModelException
	{

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element params = XMLUtils.getRequiredChild(serviceContext.getRequestBody(), "params");

			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuNota");

			dwfEntityFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { nuNota }));

		}
		catch (Exception e)
		{
			// Any failure while removing marks the transaction for rollback.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

	}

	public void alterarQtdMateriasPrimas(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");

			// Obtém o nunota que foi passado como parâmetro
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

			// Obtém o elemento com os itens da nota que serão alterados
			Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");

			DynamicVO itemVO = null;

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// nomes de todos os campos de ItemNota, em maiúsculas
			Map<?,?> fieldsByName = dwfEntityFacade.getDAOInstance("ItemNota").getSQLProvider().getAllFieldsByName();
			// Upper-cased ItemNota field names, joined by commas, set which fields go into the
			// item element.
			Collection camposItens = new ArrayList();
			
			Iterator<?> ite = fieldsByName.entrySet().iterator();
			while(ite.hasNext())
			{
				Map.Entry<?, ?> entry = (Map.Entry) ite.next();
				String fieldName = (String) entry.getKey();
				camposItens.add(fieldName.toUpperCase());
			}			
			
			Map <BigDecimal, BigDecimal> sequenciasPai = new HashMap<BigDecimal, BigDecimal>();
			
			for(Element itemElem : itensElem.getChildren("ITEM"))
			{
				calculaValoresItemNota(serviceCtx, itemElem);
				BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(itemElem, "SEQUENCIA");

				// Carrega o item e aplica a QTDNEG informada
				itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("NUNOTA", nuNota);
				itemVO.setProperty("QTDNEG", XMLUtils.getAttributeAsBigDecimal(itemElem, "QTDNEG"));
				Element itemElement = ValueObjectManager.getSingleton().buildElementFromValueObject(itemVO, true, "item", StringUtils.getCollectionCommaSeparated(camposItens));
				
				Element itensEl = new Element("itens");
				String seqProdPai = XMLUtils.getAttributeAsString(itemElem, "SEQPRODPAI");
				itensEl.setAttribute("SEQPRODPAI", seqProdPai);
				itensEl.addContent(itemElement);

				// SEQPRODPAI is required on every ITEM; a missing one aborts the whole request and
				// rolls back every item already changed.
				if(seqProdPai == null)
				{
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00229", new Exception("Erro interno: Sequencia do produto acabado não informada!"));
				}
				// Key and value are the same, so the map works as a set of distinct parent
				// sequences; a kit with several changed items is rated only once.
				sequenciasPai.put(new BigDecimal(seqProdPai), new BigDecimal(seqProdPai));

				// Both flags come from the itens element, not from the ITEM, so every item gets
				// the same values.
				boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");

				JapeSession.putProperty("ItemNota.forcar.insercao.mp", XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp"));

				CACHelper cacHelper = new CACHelper();
				cacHelper.incluirAlterarItem(nuNota, serviceCtx, itensEl, inicializaProdutos);
			}
			
			
			// Kits are rated only after every item of the request has been changed, so each split
			// uses the final quantities of all its raw materials.
			ite = sequenciasPai.entrySet().iterator();
			while(ite.hasNext())
			{
				BigDecimal sequenciaPai = (BigDecimal)((Map.Entry) ite.next()).getValue();

				DynamicVO itemVOPai = SuporteKitHelper.posicionaProdutoPai(nuNota, sequenciaPai);
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemVOPai);
				suporteKit.ratearKit();
			}
			
			// ICMS is recalculated only when the parameter is on, and only after the kit rating
			// above has finished.
			if(((Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp")).booleanValue())
			{
				ImpostosHelpper impostosHelper = new ImpostosHelpper();
				impostosHelper.carregarNota(nuNota);
				impostosHelper.calculaICMS(true);
			}

		}
		catch (Exception e)
		{
			// Rolls back every item change, kit rating and tax calculation of this request
			// together.
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	public void usuarioAcessaFormulaRel(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element usuarioElem = new Element("usuario");
			XMLUtils.setAttibuteValue(usuarioElem, "acessaFormulaRel", this.usuarioAcessaFormulaRel(dwfEntityFacade) ? "S" : "N");
			serviceCtx.getBodyElement().addContent(usuarioElem);
			
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private boolean usuarioAcessaFormulaRel(EntityFacade dwfEntityFacade) throws Exception
	{
		AuthenticationInfo aut = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsu = aut.getUserID();

		// User 0 always has access, without reading Usuario.
		if(codUsu.intValue() == 0)
		{
			return true;
		}

		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

		return usuarioVO.asBoolean("ACESSAFORMULAREL");
	}


	public void montaGradeMpPopUpVariacao(ServiceContext serviceCtx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs;
		NativeSql query;
		DynamicVO formulaVO;
		BigDecimal estoque;
		BigDecimal empenho;
		BigDecimal disponivel;
		// Keeps 16 significant digits and rounds half up, for both the available amount and the
		// requirement.
		MathContext mathCtx = new MathContext(16, RoundingMode.HALF_UP);
		
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			Element params = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "params");
			
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODPROD");
			// The attribute is read under the name "VARICAO", so callers must send it under that
			// exact name.
			BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "VARICAO");
			BigDecimal codLocal = XMLUtils.getRequiredAttributeAsBigDecimal(params, "CODLOCAL");
			BigDecimal qtd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "QTD");
			String controle = XMLUtils.getAttributeAsString(params, "CONTROLE", true);
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(params, "CODEMP");
			
			// Only users with access have the variation replaced by VARIACAOREL, and the replaced
			// value is then used by both the composition finder and the empenho query.
			if(this.usuarioAcessaFormulaRel(dwfEntityFacade))
			{
				formulaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormulaComposicaoProduto", new Object[] { codProd, variacao, codLocal, controle });
				
				if(formulaVO.getProperty("VARIACAOREL") != null)
				{
					variacao = formulaVO.asBigDecimal("VARIACAOREL");
				}
				
			}

			Boolean utilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
			Boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			
			Element mpsElement = new Element("MatriasPrimas");
			FinderWrapper finder = new FinderWrapper("ItemComposicaoProduto", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODLOCAL = ? AND this.CONTROLE = ?", new Object[] { codProd, variacao, codLocal, controle });
			Collection<DynamicVO> materiasPrimasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Map<BigDecimal, DynamicVO> materiaPrimaPorCodigo = new HashMap<BigDecimal, DynamicVO>();
			
			for(DynamicVO vo : materiasPrimasVO)
			{
				materiaPrimaPorCodigo.put(vo.asBigDecimal("CODMATPRIMA"), vo);
			}
			
			query = new NativeSql(jdbc, this.getClass(), "queEmpenho.sql");
			query.setNamedParameter("CODEMP", codEmp);
			query.setNamedParameter("COD_PA", codProd);
			query.setNamedParameter("CONTROLE_PA", controle);
			query.setNamedParameter("CODLOCAL_PA", codLocal);
			query.setNamedParameter("VARIACAO_PA", variacao);
			
			rs = query.executeQuery();
			while(rs.next())
			{
				// Empenho rows for raw materials outside this composition are ignored. Raw
				// materials with no empenho row get no ESTOQUE, EMPENHO or DISPONIVEL and are
				// later written as zero.
				DynamicVO materiaPrimaVO = materiaPrimaPorCodigo.get(rs.getBigDecimal("CODMATPRIMA"));

				if(materiaPrimaVO == null)
				{
					continue;
				}
				
				DynamicVO prodVo = materiaPrimaVO.asDymamicVO("ProdutoMateriaPrima");

				if(!prodVo.asBoolean("APRESFORM"))
				{
					continue;
				}

				// Needed so that ESTOQUE, EMPENHO and DISPONIVEL, which are not
				// ItemComposicaoProduto fields, can be set on the VO.
				materiaPrimaVO.setAceptTransientProperties(true);
				
				// Stock is split by location only when the product uses locations and the global
				// parameter is on. It is split by control only when TIPCONTEST is not "N" and the
				// control parameter is on.
				estoque = this.getEstoqueMp(jdbc, dwfEntityFacade, codEmp, controle, codLocal, materiaPrimaVO.asBigDecimal("CODMATPRIMA"), (prodVo.asBoolean("USALOCAL") && utilizaLocal), (!"N".equals(prodVo.asString("TIPCONTEST")) && utilizaControle));
				empenho = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EMPENHO"));
				// This can be negative: with stock 10 and empenho 12 the available amount is -2.
				disponivel = estoque.subtract(empenho, mathCtx);
				
				materiaPrimaVO.setProperty("ESTOQUE", estoque);
				materiaPrimaVO.setProperty("EMPENHO", empenho);
				materiaPrimaVO.setProperty("DISPONIVEL", disponivel);
				
			}
				
			for(DynamicVO materiaPrimaVO : materiasPrimasVO)
			{
				
				DynamicVO prodVo = materiaPrimaVO.asDymamicVO("ProdutoMateriaPrima");

				// Repeats the APRESFORM filter so the output holds exactly the raw materials that
				// received stock values above.
				if(!prodVo.asBoolean("APRESFORM"))
				{
					continue;
				}

				Element mpElem = new Element("MP");
				
				mpElem.setAttribute("codMatPrima", StringUtils.getNullAsEmpty(prodVo.asBigDecimalOrZero("CODPROD")));
				mpElem.setAttribute("desctMatPrima", StringUtils.getNullAsEmpty(prodVo.asString("DESCRPROD")));
				mpElem.setAttribute("codVol", StringUtils.getNullAsEmpty(prodVo.asString("CODVOL")));
				mpElem.setAttribute("qtdMistura", StringUtils.getNullAsEmpty(materiaPrimaVO.asBigDecimalOrZero("QTDMISTURA")));
				mpElem.setAttribute("decQtd", StringUtils.getNullAsEmpty(prodVo.asBigDecimalOrZero("DECQTD")));
				// Requirement is mix quantity times the requested quantity, e.g. 0.25 × 40 =
				// 10.00.
				mpElem.setAttribute("necessidade", StringUtils.getNullAsEmpty(materiaPrimaVO.asBigDecimalOrZero("QTDMISTURA").multiply(qtd, mathCtx)));
				mpElem.setAttribute("estoque", materiaPrimaVO.asBigDecimalOrZero("ESTOQUE").toString());
				mpElem.setAttribute("empenho", materiaPrimaVO.asBigDecimalOrZero("EMPENHO").toString());
				mpElem.setAttribute("disponivel", materiaPrimaVO.asBigDecimalOrZero("DISPONIVEL").toString());
				mpElem.setAttribute("codLocalMP", materiaPrimaVO.asBigDecimal("CODLOCALMP").toString());
				mpElem.setAttribute("descrLocalMP",  materiaPrimaVO.asDymamicVO("LocalMateriaPrima").asString("DESCRLOCAL"));
				
				mpsElement.addContent(mpElem);
				
			}
			
			serviceCtx.getBodyElement().addContent(mpsElement);
			
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
		
	}
	
	private BigDecimal getEstoqueMp(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal codEmp, String controle, BigDecimal local, BigDecimal mp, boolean usaLocal, boolean usaControle) throws Exception
	{
		
		// The company must exist in EmpresaFinanceiro, because EMPSOMA is read from it.
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
		BigDecimal codEmpSoma = empVO.asBigDecimal("EMPSOMA");
		
        NativeSql estoqueMPSql = new NativeSql(jdbc);
        estoqueMPSql.appendSql(" SELECT SUM(ESTOQUE) ESTOQUE");
		estoqueMPSql.appendSql(" FROM TGFEST EST ");
		estoqueMPSql.appendSql(" WHERE CODPROD = :CODPROD ");
		// Company 0 drops the company filter and sums stock over every company; otherwise the rows
		// of CODEMP and of CODEMP2 are added together.
		estoqueMPSql.appendSql(" AND (:CODEMP = 0 OR CODEMP in (:CODEMP, :CODEMP2)) ");
		estoqueMPSql.appendSql(" AND CODPARC = 0 ");
		estoqueMPSql.setNamedParameter("CODEMP", codEmp);
		
		// With no EMPSOMA the company is bound twice, so the IN list always gets two bound values
		// and reduces to that single company.
		if(codEmpSoma == null)
		{
			estoqueMPSql.setNamedParameter("CODEMP2", codEmp);
		}
		else
		{
			estoqueMPSql.setNamedParameter("CODEMP2", codEmpSoma);
		}		
		
	        estoqueMPSql.setNamedParameter("CODPROD", mp);
	        
	        // GROUP BY is kept apart and appended last, because the optional CODLOCAL and CONTROLE
	        // filters must come before it in the SQL.
	        StringBuffer buf = new StringBuffer(" GROUP BY CODPROD ");
		if(usaLocal)
		{
	            estoqueMPSql.appendSql(" AND CODLOCAL = :CODLOCAL");
	            estoqueMPSql.setNamedParameter("CODLOCAL", local);
	            buf.append(", CODLOCAL ");
	        	}
		if(usaControle)
		{
			estoqueMPSql.appendSql(" AND CONTROLE = :CONTROLE ");
			estoqueMPSql.setNamedParameter("CONTROLE", controle);
			buf.append(", CONTROLE ");
		}
		estoqueMPSql.appendSql(buf.toString());
		
		ResultSet rset = estoqueMPSql.executeQuery();
		
		// No matching stock rows, or a null SUM, both give zero.
		if(rset.next())
		{
			return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")); 
		}
		
		return BigDecimal.ZERO;
		
	}

	/**
	 * Any lookup failure is swallowed and the attribute is then left unset.
	 */
	private void setDescriptionAttibute(Element element, String attributeName, String entityName, Object keyValue, String descFieldName)
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try
		{
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, keyValue);
			XMLUtils.setAttibuteValue(element, attributeName, vo.asString(descFieldName));
		}
		catch(Exception ignored)
		{
		}
	}

	public void gerarNotaRemessa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;

		try
		{

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);

			Element notasElement = ctx.getRequestBody().getChild("notas");
			Collection<BigDecimal> notas = XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "numeroNota");

			BarramentoRegra barramento = BarramentoRegra.build(CACHelper.class, "regrasCAC.xml", AuthenticationInfo.getCurrent());

			// The rule bus is stored under this key before generation, and its messages are read
			// back after generation has finished.
			ctx.setAttribute("barramento.regras.confirmacao", barramento);

			NotaRemessaHelper remessaHelper = new NotaRemessaHelper();
			remessaHelper.gerarNotasRemessa(notas, false);

			int notasGeradas = remessaHelper.getNotasGeradas();
			int totalNotasRemessa = 0;

			// A negative count is reported as zero.
			if(notasGeradas > 0)
			{
				totalNotasRemessa = notasGeradas;
			}

			Element responseElem = ctx.getBodyElement();

			XMLUtils.addContentElement(responseElem, "totalNotasRemessa", Integer.valueOf(totalNotasRemessa));

			BarramentoRegra.DadosBarramento dadosBarramento = barramento.getDadosBarramento();

			Collection<String> mensagens = dadosBarramento.getMensagens();

			// The avisos element is added only when at least one message exists.
			if(!mensagens.isEmpty())
			{
				Element avisosElem = new Element("avisos");

				for(String mensagem : mensagens)
				{
					Element msgElem = new Element("aviso");

					msgElem.addContent(mensagem);

					avisosElem.addContent(msgElem);
				}

				if(!avisosElem.getChildren().isEmpty())
				{
					responseElem.addContent(avisosElem);
				}
			}

		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	private SessionContext context;

}
