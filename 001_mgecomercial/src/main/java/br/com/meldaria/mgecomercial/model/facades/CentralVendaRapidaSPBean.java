/*
 * Serves the quick-sale screen's requests as session-bean methods that read input from the
 * ServiceContext request body and append XML to its response body. Nearly every method opens a
 * JapeSession, hands the work to CentralVendaRapidaHelper or ConsultaDetalhesPrecoHelper, and
 * closes the session in finally. Writes run inside execWithTX blocks. Queries that need raw SQL
 * open a JdbcWrapper and close it before the Jape session. Errors are rethrown through
 * MGEModelException.throwMe, or through throwExceptionRollingBack, which relies on the
 * SessionContext stored by setSessionContext. Quantity-discount tiers and partner suggestions are
 * computed here directly from entity lookups.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.CentralVendaRapidaHelper;
import br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida.ConsultaDetalhesPrecoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CentralVendaRapidaSPBean implements SessionBean
{
	/**
	 * Set by the container through setSessionContext and read only by throwExceptionRollingBack,
	 * so rollback depends on that callback having run first.
	 */
	private SessionContext contexto;

	public CentralVendaRapidaSPBean()
	{}

	public void getEmpresas(final ServiceContext ctx) throws MGEModelException
	{
		// Starts as null so the finally block can still call close when JapeSession.open itself
		// throws.
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			// The helper is built after the session opens, because it may query entities while
			// producing the company combo data.
			ctx.getBodyElement().addContent(centralHelper.getDataProviderToComboEmpresas());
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

	/**
	 * Metodo responsavel por retornar a consulta dos produtos.
	 */
	public void consultarProdutos(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			// No return value is used here; the helper is given ctx, so any response content comes
			// from the helper itself.
			centralHelper.consultarProdutos();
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

	public void getCodTabPreco(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			ctx.getBodyElement().addContent(centralHelper.getNuTabPreco());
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

	public void excluirCabecalho(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			// The JDBC session opens after the Jape session and closes before it in finally, the
			// reverse of the opening order.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			centralHelper.excluirCabecalho(jdbc);
		}
		catch (Exception e)
		{
			// Uses throwExceptionRollingBack rather than throwMe, so a failed header deletion
			// rolls back the container transaction as well as reporting the error.
			throwExceptionRollingBack(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void descartarCarrinho(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			//Faz o controle do TX
			final FinalWrapper<EntityFacade> efw = new FinalWrapper<EntityFacade>();
			// The cart is discarded inside execWithTX, so all of the helper's changes are
			// committed together or not at all.
			hnd.execWithTX(new TXBlock()
			{

				@Override
				public void doWithTx() throws Exception
				{
					CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
					centralHelper.descartarCarrinho();
				}
			});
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

	/**
	 * Metodo responsavel por retornar os dados a serem incluidos na tela de cabecalho da central rapida
	 * 
	 * @param ctx
	 */
	public void incluirAlterarCabecalho(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// A FinalWrapper is used because the anonymous TXBlock cannot assign to a local
			// variable of the enclosing method.
			final FinalWrapper<BigDecimal> nuCvrWrapper = new FinalWrapper<BigDecimal>();

			//Faz o controle do TX
			hnd.execWithTX(new TXBlock()
			{
				//Retorna o cabecalho
				@Override
				public void doWithTx() throws Exception
				{
					// The helper returns the saved header as XML. It goes into the response inside
					// the transaction, and NUCVR is then read back from that same element.
					CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
					Element cabElem = centralHelper.incluirAlterarCabecalho();
					ctx.getBodyElement().addContent(cabElem);
					BigDecimal nuCVR = XMLUtils.getContentChildAsBigDecimal(cabElem, "NUCVR");
					nuCvrWrapper.setWrapperReference(nuCVR);
				}
			});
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

	/**
	 * Realiza a Insercao/alteracao do item de notas
	 */
	public void incluirAlterarItemPedido(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Both property setups run before execWithTX, so they are already in the session when
			// the item is saved inside the transaction.
			JapeSession.putProperty("br.com.meldaria.alertar.produto.semelhante.cvr", Boolean.TRUE);
			CentralVendaRapidaHelper.setupTxProperties(ctx);

			final FinalWrapper<BigDecimal> nuCvrWrapper = new FinalWrapper<BigDecimal>();
			hnd.execWithTX(new TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
					// The returned element is the saved item; its NUCVR child identifies the cart
					// it belongs to and is kept in nuCvrWrapper.
					Element itemElem = centralHelper.incluirAlterarItem();
					ctx.getBodyElement().addContent(itemElem);
					BigDecimal nuCvr = XMLUtils.getContentChildAsBigDecimal(itemElem, "NUCVR");
					nuCvrWrapper.setWrapperReference(nuCvr);
				}
			});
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

	/**
	 * Recalcula os valores do item passado por parametro
	 */
	public void calculaValoresItem(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			// No transaction block wraps this calculation, but failures still go through
			// throwExceptionRollingBack, so any container transaction is rolled back.
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			ctx.getBodyElement().addContent(centralHelper.calculaValoresItem());
		}
		catch (Exception e)
		{
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void removerItemPedido(final ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			//Faz o controle do TX
			hnd.execWithTX(new TXBlock()
			{

				@Override
				public void doWithTx() throws Exception
				{
					CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
					// Removal runs inside its own transaction, so the reads of params that follow
					// happen only after it has succeeded.
					centralHelper.removeItens();
				}
			});

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "NUCVR");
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

	/**
	 * Inicializa o produto informado e retorna as informacoes do item
	 * 
	 * @param ctx
	 */
	public void getInfoCamposItem(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			// Params
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// Both params and item are required, so a request missing either one fails here,
			// before any product lookup.
			Element item = XMLUtils.getRequiredChild(params, "item");

			// Parametros necessarios para inicializar o item
			BigDecimal nuNota = XMLUtils.getContentChildAsBigDecimal(item, "NUCVR");
			BigDecimal seqNota = XMLUtils.getContentChildAsBigDecimal(item, "SEQIVR");
			BigDecimal codProduto = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");
			// A blank CODVOL becomes null, so product initialization receives no unit instead of
			// an empty string; CONTROLE below is passed through without this conversion.
			String codVol = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(item, "CODVOL"));
			BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(item, "CODLOCALORIG");
			String controle = XMLUtils.getContentChildAsString(item, "CONTROLE");

			// Inicializa o produto
			CentralItemNota.ParamsInicializacaoProduto paramsPui = new CentralItemNota.ParamsInicializacaoProduto();
			// These fields are all the product initialization receives: the cart key (NUCVR), the
			// item sequence (SEQIVR), the product, the unit, the origin location and the control
			// value.
			paramsPui.codProd = codProduto;
			paramsPui.codVol = codVol;
			paramsPui.codLocal = codLocal;
			paramsPui.controle = controle;
			paramsPui.nuNota = nuNota;
			paramsPui.seqNota = seqNota;
			// Se o produto mudou, desconto deve ser zerado
			paramsPui.zerarDesconto = true;

			// Carrega o produto
			ComercialUtils.PrecoUnitarioInfo pui = CentralVendaRapidaHelper.inicializaProduto(paramsPui);

			// Retornar
			ctx.getBodyElement().addContent(XMLUtils.buildXMLElementFromObject(pui, "ITEM"));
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

	/**
	 * @param ctx
	 */
	public void consultarDetalhesEstoque(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// Same pattern as the other JDBC queries: the helper receives the open wrapper and
			// ctx, and the wrapper is closed in finally even when the query fails.
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			centralHelper.consultarDetalhesEstoque(jdbcWrapper);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna produtos alternativos
	 * 
	 * @param ctx
	 */
	public void consultarProdutosAlt(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// The helper receives the open wrapper for its alternative-product query; the wrapper
			// is closed in finally.
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			centralHelper.consultarProdutosAlt(jdbcWrapper);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Retorna produtos sugeridos
	 * 
	 * @param ctx
	 */
	public void consultarProdutosSugeridos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try
		{
			hnd = JapeSession.open();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// The helper receives the open wrapper for its suggested-product query; the wrapper is
			// closed in finally.
			CentralVendaRapidaHelper centralHelper = new CentralVendaRapidaHelper(ctx);
			centralHelper.consultarProdutosSugeridos(jdbcWrapper);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Consulta os detalhes de preco dentro de uma transacao simulada
	 * 
	 * @param ctx
	 */
	public void consultarDetalhesPreco(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			// The JdbcWrapper is opened and closed inside the block, in an inner finally, so it
			// never outlives the simulated transaction it was used in.
			hnd.execWithFakeTX(new TXBlock()
			{
				public void doWithTx() throws Exception
				{
					JdbcWrapper jdbc = null;

					try
					{
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();

						ctx.getBodyElement().addContent(ConsultaDetalhesPrecoHelper.consultaDetalhesPreco(ctx, jdbc));
					}
					finally
					{
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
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

	/**
	 * Retorna as faixas de desconto por quantidade de uma promocao
	 * 
	 * @param ctx
	 */
	public void getDescontoPorQuantidade(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Params
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			// NUPROMOCAO and PRECOTAB are required. VALORCOMIMPOSTOS is optional, and when it is
			// absent no tax-inclusive prices are produced below.
			BigDecimal nuPromocao = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUPROMOCAO");
			BigDecimal precoTab = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "PRECOTAB");
			BigDecimal precoTabComImp = null;

			precoTabComImp = XMLUtils.getAttributeAsBigDecimal(criterio, "VALORCOMIMPOSTOS");

			// 0 - get Desconto
			Collection<DynamicVO> descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto", "this.NUPROMOCAO = ?", new Object[] { nuPromocao }));

			// An unknown promotion is reported as registered error COM_E00820 instead of returning
			// an empty discount element.
			if (descontos.isEmpty())
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00820", new Exception("Não foi encontrado a promoção " + nuPromocao));
			}

			// Only the first matching Desconto row is used if the finder returns several.
			DynamicVO descontosVO = descontos.iterator().next();

			Element descontoInfo = new Element("desconto");
			XMLUtils.addAttributeElement(descontoInfo, "USADESCQTD", descontosVO.asString("USADESCQTD"));

			// Tiers are listed unless USADESCQTD is exactly "N", so a null flag still lists them.
			if (!"N".equals(descontosVO.asString("USADESCQTD")))
			{
				// 1 - Colection de Descontos por Quantidade
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade", "this.NUPROMOCAO = ?",
						new Object[] { nuPromocao }));

				// Each DescontoPorQuantidade row for the promotion produces one descPorQuantidade
				// element, in the order the finder returns them.
				for (DynamicVO descPorQuantidadeVO : descontosPorQuantidade)
				{
					Element descPorQuantidade = new Element("descPorQuantidade");

					BigDecimal percDesc = descPorQuantidadeVO.asBigDecimal("PERCDESC");
					String tipDesc = descPorQuantidadeVO.asString("TIPDESC");
					BigDecimal vlrDesc = null;
					BigDecimal preco = null;

					// Se TIPDESC = V, percDesc e o Total de Desconto; caso contrario, e tratado como percentual
					if ("V".equals(tipDesc))
					{
						vlrDesc = percDesc;
						// The stored amount becomes the percentage of the table price. For
						// example, PERCDESC 5 with PRECOTAB 50 gives vlrDesc 5 and percDesc 5 / 50
						// * 100 = 10.00.
						percDesc = BigDecimalUtil.getRounded((vlrDesc.doubleValue() / precoTab.doubleValue()) * 100, 2);
					}
					else
					{
						// Percentage rows derive the amount from the table price. For example, 10
						// percent of 50 gives vlrDesc 5.00.
						vlrDesc = BigDecimalUtil.getRounded(precoTab.doubleValue() * (percDesc.doubleValue() / 100), 2);
					}

					// For a "V" row the reported price is the table price minus the discount
					// amount.
					if ("V".equals(tipDesc))
					{
						preco = BigDecimalUtil.getRounded(precoTab.doubleValue() - vlrDesc.doubleValue(), 2);
					}
					else
					{
						// Percentage rows use the same subtraction with the derived amount. For
						// example, 50 - 5.00 = 45.00.
						preco = BigDecimalUtil.getRounded(precoTab.doubleValue() - vlrDesc.doubleValue(), 2);
					}

					// INICIO - se preco com imposto foi enviado
					if (precoTabComImp != null)
					{
						BigDecimal vlrDescImp;
						if ("V".equals(tipDesc))
						{
							// A fixed-value discount is subtracted unchanged from the
							// tax-inclusive price. For example, 55 - 5 gives PRECOCOMIMPOSTOS
							// 50.00.
							vlrDescImp = vlrDesc;
						}
						else
						{
							// A percentage discount is reapplied to the tax-inclusive price. For
							// example, 10 percent of 55 is 5.50, so PRECOCOMIMPOSTOS is 49.50.
							vlrDescImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue() * (percDesc.doubleValue() / 100), 2);
						}

						BigDecimal precoImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue() - vlrDescImp.doubleValue(), 2);

						XMLUtils.addContentElement(descPorQuantidade, "PRECOCOMIMPOSTOS", precoImp);
					}
					// FIM - se preco com imposto foi enviado

					// Valores calculos
					XMLUtils.addContentElement(descPorQuantidade, "QTDE", descPorQuantidadeVO.asBigDecimal("QTDE"));
					// For "V" rows the PERCDESC written here is the derived percentage, not the
					// stored value.
					XMLUtils.addContentElement(descPorQuantidade, "PERCDESC", percDesc);
					XMLUtils.addContentElement(descPorQuantidade, "VLRDESC", vlrDesc);
					XMLUtils.addContentElement(descPorQuantidade, "PRECO", preco);

					descontoInfo.addContent(descPorQuantidade);
				}
			}
			// The desconto element is appended even when tiers are skipped, and then it carries
			// only the USADESCQTD attribute.
			ctx.getBodyElement().addContent(descontoInfo);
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

	/**
	 * Sugere empresa, transportadora, tipo de negociacao e vendedor a partir do parceiro
	 * 
	 * @param ctx
	 */
	public void sugerirConfiguracoesParceiro(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Params
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// codParc is optional. When it is empty, nothing at all is appended to the response.
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codParc");
			XMLUtils.getAttributeAsBoolean(paramsElem, "sugEmpresa");

			if (!BigDecimalUtil.isEmpty(codParc))
			{
				// Busca parceiro
				DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);

				// Retorno
				Element configuracoes = new Element("configuracoes");

				// 0 - Empresa
				if (parcVO != null && parcVO.asBigDecimal("CODEMPPREF") != null)
				{
					// The company is suggested only when the partner has a preferred company
					// (CODEMPPREF).
					XMLUtils.setAttibuteValue(configuracoes, "CODEMP", parcVO.asBigDecimal("CODEMPPREF"));
				}

				// Recuperar complemento do parceiro
				DynamicVO cplParcVO = (DynamicVO) parcVO.asDymamicVO("ComplementoParc");

				// Contem complemento
				if (cplParcVO != null)
				{
					// 1 - Transportador
					if (cplParcVO.asInt("CODPARCTRANSP") != 0)
					{
						// The carrier is added only when CODPARCTRANSP is non-zero, so a zero code
						// means no carrier is suggested.
						XMLUtils.setAttibuteValue(configuracoes, "CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
					}
					// Contem preferencia de TPV
					if (!BigDecimalUtil.isEmpty(cplParcVO.asBigDecimal("SUGTIPNEGSAID")))
					{
						// The suggested negotiation type is looked up so that both its code and
						// its DHALTER timestamp can be returned. The timestamp is formatted with
						// TimeUtils.formataDDMMYYYYHHMMSS as DHTIPVENDA.
						DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(cplParcVO.asBigDecimal("SUGTIPNEGSAID"));

						// 2 - TPV CODTIPVENDA
						XMLUtils.setAttibuteValue(configuracoes, "CODTIPVENDA", tpvVO.getProperty("CODTIPVENDA"));
						// 2A - VERSAO TPV
						XMLUtils.setAttibuteValue(configuracoes, "DHTIPVENDA", TimeUtils.formataDDMMYYYYHHMMSS(tpvVO.asTimestamp("DHALTER")));
					}
				}

				// 3 - Vendedor do parceiro, exceto quando for do tipo C
				BigDecimal codVend = parcVO.asBigDecimal("CODVEND");
				// The seller is suggested only when CODVEND is filled and the linked Vendedor's
				// TIPVEND is not "C"; a null TIPVEND still passes the check.
				if(!BigDecimalUtil.isEmpty(codVend) && !"C".equals(parcVO.asString("Vendedor.TIPVEND"))){
					XMLUtils.setAttibuteValue(configuracoes, "CODVEND", codVend);
				}
				
				ctx.getBodyElement().addContent(configuracoes);
			}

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

	/**
	 * Salva configuracao de produtos de busca
	 * 
	 * @param ctx
	 */
	public void salvarConfigBuscaProdutos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			// Params
			Element config = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), "buscaAvancada").clone();

			// The helper receives a JDOM clone, which is a detached copy, so it can attach or keep
			// the element without altering the request document.
			CentralVendaRapidaHelper.salvarConfigBuscaProdutos(config);
		}
		catch (Exception e)
		{
			// Se houver exception, faz rollback
			throwExceptionRollingBack(e);
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}

	public void getConfigBuscaProdutos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle hnd = null;

		try
		{
			hnd = JapeSession.open();

			// Params
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

			// The criterio element is required and is passed whole to the helper, which builds the
			// returned configuration element.
			ctx.getBodyElement().addContent(CentralVendaRapidaHelper.getConfigBuscaProdutos(criterio));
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

	/**************
	 * DEFAULT ***
	 **************/

	public void ejbActivate() throws EJBException, RemoteException
	{}

	public void ejbPassivate() throws EJBException, RemoteException
	{}

	public void ejbRemove() throws EJBException, RemoteException
	{}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// Stores the context that throwExceptionRollingBack hands to SPBeanUtils for rollback.
		this.contexto = ctx;
	}

	/**
	 * Realiza o rollback da sessao anterior e adiciona a exception a sessao (dados para montar o XML de retorno).
	 * @param e
	 * @throws MGEModelException
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException
	{
		// Delegates to SPBeanUtils with the stored SessionContext, which performs the rollback and
		// registers the error for the response XML.
		SPBeanUtils.throwExceptionRollingBack(e, contexto);
	}
}
