/*
 * Serves delivery-planning requests: approving a plan by invoicing its origin order, cancelling
 * it, creating or clearing its contact header rows, distributing items through a stored procedure
 * and checking operation-type settings. Each public method opens a Jape session, mostly also a
 * JDBC session, reads its arguments from the request's "params" element (validaTop reads "tops"
 * instead), and closes both in finally. Approval runs validaAprovacaoPlanejamento, then either one
 * invoice per partner row ("F" mode) or an invoiced order plus one remittance per group, and then
 * writes note numbers and situation "A" in separate transactions. The only instance state is the
 * SessionContext, which most methods use to roll back on error.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.FaturamentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralFaturamento.ConfiguracaoFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PlanejamentoEntregaSPBean implements SessionBean 
{

	/**
	 * Set by setSessionContext; every public method except aprovarPlanejamento passes it to
	 * SPBeanUtils.throwExceptionRollingBack when an exception occurs.
	 */
	private SessionContext context = null;
	/**
	 * The modEntrega value that selects per-partner invoicing; any other value, including null,
	 * takes the remittance branch, since equals is called on the constant.
	 */
	private static final String FATURAMENTO_FATURAR_PARA = "F";

	/**
	 * Runs validation before anything is written, then optionally unlinks the origin note,
	 * invoices, stamps the resulting note numbers on the header rows and finally marks the plan
	 * approved; each later stage only runs if the earlier ones did not throw.
	 */
	public void aprovarPlanejamento( final ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle 	hnd = null;
		JdbcWrapper		jdbc = null;
		NativeSql 		sqlParceiros = null;
		NativeSql 		sqlItens = null;
		NativeSql 		sqlGrupo = null;
		NativeSql 		sqlItensRemessa = null;

		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.ignoreAllFinderListeners();
			SPBeanUtils.setupContext(ctx);
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);		
			
			final EntityFacade  dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");
			final BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNotaOrig");
			BigDecimal  codParc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codParc");
			String 		modEntrega = XMLUtils.getAttributeAsString(params, "modEntrega");
			BigDecimal 	topFaturamento = XMLUtils.getAttributeAsBigDecimalOrZero(params, "topFaturamento");
			BigDecimal 	topRemessa = XMLUtils.getAttributeAsBigDecimalOrZero(params, "topRemessa");
			String		serieFaturamento = XMLUtils.getAttributeAsString(params, "serieFaturamento");
			String		serieRemessa = XMLUtils.getAttributeAsString(params, "serieRemessa");
			boolean		faturarCompleto = XMLUtils.getAttributeAsBoolean(params, "faturarCompleto");
			boolean		isfaturarPara = FATURAMENTO_FATURAR_PARA.equals(modEntrega);
			
			// Stops before any validation or data change when the operation types or series were
			// not supplied.
			if ( topFaturamento == null || topRemessa == null || serieFaturamento == null || serieRemessa == null )
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00067",new Exception("A configuração do planejamento não foi realizada. Acesse o botão 'Preferências' e informe a configuração que será utilizada para aprovação do planejamento."));
			}
			
			// The selection holds only the origin note; it is passed to every per-partner
			// invoicing call and to the single origin invoicing in the remittance branch.
			final Collection<BigDecimal> notasSelecao = new ArrayList<BigDecimal>();
				
			notasSelecao.add(nuNotaOrig);
			
			validaAprovacaoPlanejamento(jdbc,nuplan,nuNotaOrig);
			
			// The origin note's links are removed inside their own transaction block with a
			// separate JDBC session, before any invoicing starts.
			if (faturarCompleto)
			{
				hnd.execWithTX(new TXBlock() 
				{
			        public void doWithTx() throws Exception 
			        {
			        	JdbcWrapper jdbcWrapper = null;
			    		try 
			    		{
			    			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			    			jdbcWrapper.openSession();

			    			removeLigacoes(jdbcWrapper, nuNotaOrig);
			    		}
			    		finally
			    		{
			    			JdbcWrapper.closeSession(jdbcWrapper);
			    		}		    				
			        }					
				});
			}
			
			// Pairs each generated note with the partner, contact and group of the row that
			// produced it, so header updates can wait until all invoicing is done.
			class DetalheFaturamento
			{
				public DetalheFaturamento(BigDecimal nuNota, BigDecimal codParc, BigDecimal codContato, BigDecimal grupo)
				{
					this.nuNota = nuNota;
					this.codParc = codParc;
					this.codContato = codContato;
					this.grupo = grupo;
				}
				BigDecimal codParc;
				BigDecimal codContato;
				BigDecimal grupo;
				BigDecimal nuNota;
			}
			
			// Final so the anonymous transaction block below can read it after both branches have
			// filled it.
			final Collection<DetalheFaturamento> resultadoFat = new ArrayList<DetalheFaturamento>();
			
			if (isfaturarPara)
			{
				// Faturar para ...
				sqlParceiros = new NativeSql(jdbc);
				sqlParceiros.loadSql(getClass(), "quePlanejamentoEntrega_Parceiros.sql");
				sqlParceiros.setNamedParameter("NUPLAN", nuplan);

				sqlItens = new NativeSql(jdbc);
				sqlItens.loadSql(getClass(), "quePlanejamentoEntrega_ItensDistribuidos.sql");
				// Statement reuse matters because this query is re-bound and run once per partner
				// row.
				sqlItens.setReuseStatements(true);

				ResultSet rsetParceiro = sqlParceiros.executeQuery();
				
				// One configuration serves every iteration; preparaItensFaturamento overwrites the
				// quantity map, destination partner and contact each round, so each faturarInterno
				// call sees only the current row's values.
				ConfiguracaoFaturamento cfg = getConfiguracao(dwfEntityFacade, nuNotaOrig, topFaturamento, serieFaturamento, false);
			
				while (rsetParceiro.next())
				{
					preparaItensFaturamento(rsetParceiro,sqlItens,nuplan,nuNotaOrig,cfg,true);
					
					// Only the first note of the returned collection is recorded for the row.
					Collection<BigDecimal> notas = FaturamentoHelper.faturarInterno(ctx,hnd,cfg,notasSelecao,null);
					
					resultadoFat.add(new DetalheFaturamento(notas.iterator().next(),rsetParceiro.getBigDecimal("CODPARCFAT"),rsetParceiro.getBigDecimal("CODCONTATO"),rsetParceiro.getBigDecimal("GRUPO")));
				}

				rsetParceiro.close();
			}
			else
			{
				// Gerar remessas para ...
				
				BigDecimal nuNotaFaturada = getPedidoFaturado(jdbc,nuNotaOrig);
						
				if ( nuNotaFaturada == null )
				{
					ConfiguracaoFaturamento cfg = getConfiguracao(dwfEntityFacade, nuNotaOrig, topFaturamento, serieFaturamento, false); 
					
					cfg.setCodParcDestino(codParc);
					
					Collection<BigDecimal> notas = FaturamentoHelper.faturarInterno(ctx,hnd,cfg,notasSelecao,null);

					nuNotaFaturada = notas.iterator().next();
				}
	
				// Remittances are generated from the invoiced note, not from the origin note.
				Collection<BigDecimal> nuNotas = new ArrayList<BigDecimal>();
				
				nuNotas.add(nuNotaFaturada);
				
				sqlGrupo = new NativeSql(jdbc);
				sqlGrupo.loadSql(getClass(), "quePlanejamentoEntrega_Grupos.sql");
				sqlGrupo.setNamedParameter("NUPLAN", nuplan);
	
				sqlItensRemessa = new NativeSql(jdbc);
				sqlItensRemessa.loadSql(getClass(), "quePlanejamentoEntrega_ItensRemessa.sql");
				sqlItensRemessa.setReuseStatements(true);
	
				ResultSet rsetGrupo = sqlGrupo.executeQuery();
				
				// Built with ehRemessa true, so the remittance-for-planning flag is set on this
				// configuration.
				ConfiguracaoFaturamento cfg = getConfiguracao(dwfEntityFacade, nuNotaOrig, topRemessa, serieRemessa, true);
				
				while (rsetGrupo.next())
				{
					// Passes the invoiced note, so the quantity keys use that note number together
					// with the SEQUENCIA column.
					preparaItensFaturamento(rsetGrupo,sqlItensRemessa,nuplan,nuNotaFaturada,cfg,false);				
					
					Collection<BigDecimal> notas = FaturamentoHelper.faturarInterno(ctx,hnd,cfg,nuNotas,null);
	
					resultadoFat.add(new DetalheFaturamento(notas.iterator().next(),rsetGrupo.getBigDecimal("CODPARCFAT"),rsetGrupo.getBigDecimal("CODCONTATO"),rsetGrupo.getBigDecimal("GRUPO")));
				}
	
				rsetGrupo.close();				
			}
			
			// All header updates share one transaction after invoicing; the block is skipped when
			// no row produced a note.
			if (!resultadoFat.isEmpty())
			{
				hnd.execWithTX(new TXBlock() 
				{
					public void doWithTx() throws Exception 
					{
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						
						for (DetalheFaturamento det : resultadoFat)
						{
							atualizaNota(dwfFacade,nuplan,det.nuNota,det.codParc,det.codContato,det.grupo);
						}								
					}					
				});				
			}

			
			// The situation becomes "A" last, in its own transaction, and only when nothing above
			// threw.
			hnd.execWithTX(new TXBlock() 
			{
				public void doWithTx() throws Exception 
				{
					atualizaSituacaoPlanejamento(dwfEntityFacade,nuplan,true);
				}					
			});				

			
		}
		catch (Exception e)
		{
			// Unlike the other public methods, errors here are rethrown through
			// MGEModelException.throwMe without the session context.
			MGEModelException.throwMe(e);
		}	
		finally
		{
			// Statements of the branch not taken are still null here.
			NativeSql.releaseResources(sqlParceiros);
			NativeSql.releaseResources(sqlGrupo);
			NativeSql.releaseResources(sqlItens);
			NativeSql.releaseResources(sqlItensRemessa);
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Runs the same checks as approval and then sets situation "A" directly, without invoicing or
	 * touching links.
	 */
	public void alteraSituacaoPlanejamento(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle 	hnd = null;
		JdbcWrapper		jdbc = null;
		EntityFacade 	dwfEntityFacade = null;
		
		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");
			final BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNotaOrig");
			
			validaAprovacaoPlanejamento(jdbc,nuplan,nuNotaOrig);
			
			atualizaSituacaoPlanejamento(dwfEntityFacade,nuplan,true);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Three checks run in a fixed order, and the first failure throws with its own code: origin
	 * order confirmed (COM_E00068), no undistributed grid items (COM_E00069), no contacts left
	 * without items (COM_E00070).
	 */
	private void validaAprovacaoPlanejamento(JdbcWrapper jdbc, BigDecimal nuplan, BigDecimal nuNotaOrig) throws Exception
	{
		NativeSql sqlItensPendentes = null;
		NativeSql sqlParceirosPendentes = null;
		
		ResultSet rsetItensPendentes = null;
		ResultSet rsetParceirosPendentes = null;

		try
		{
			// A null origin note skips the confirmation check; the Boolean result is unboxed for
			// the test.
			if (nuNotaOrig != null && !isNotaConfirmada(jdbc,nuNotaOrig))
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00068",new Exception("É necessário confirmar o pedido de origem com 'Nro. Único: " + nuNotaOrig + "' para que seja possível aprovar o planejamento."));
			}
			
			sqlItensPendentes = new NativeSql(jdbc);
			sqlItensPendentes.loadSql(getClass(), "quePlanejamentoEntrega_ItensPendentes.sql");
			sqlItensPendentes.setNamedParameter("NUPLAN", nuplan);
			
			rsetItensPendentes = sqlItensPendentes.executeQuery();
			
			// Any returned row counts as an undistributed item.
			if ( rsetItensPendentes.next())
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00069",new Exception("Os itens pendentes da grade não foram distribuídos corretamente. Não é possível aprovar o planejamento."));
			}

			rsetItensPendentes.close();
			
			sqlParceirosPendentes = new NativeSql(jdbc);
			sqlParceirosPendentes.loadSql(getClass(), "quePlanejamentoEntrega_ParceirosPendentes.sql");
			sqlParceirosPendentes.setNamedParameter("NUPLAN", nuplan);
				
			rsetParceirosPendentes = sqlParceirosPendentes.executeQuery();
				
			if ( rsetParceirosPendentes.next())
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00070",new Exception("Existem contatos na grade que não receberam itens. Não é possível aprovar o planejamento."));
			}
			
			rsetParceirosPendentes.close();
		}
		finally
		{
			// Statements and result sets are released here as well, because a check can throw
			// before the explicit close calls are reached.
			NativeSql.releaseResources(sqlItensPendentes);
			NativeSql.releaseResources(sqlParceirosPendentes);
			JdbcUtils.closeResultSet(rsetItensPendentes);
			JdbcUtils.closeResultSet(rsetParceirosPendentes);
		}		
	}
		
	/**
	 * Refuses to cancel while confirmed documents exist; otherwise it removes the origin note's
	 * links and sets situation "D". A failure in either step rolls back through the stored
	 * context.
	 */
	public void cancelarPlanejamento(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle 	hnd = null;
		JdbcWrapper		jdbc = null; 
		EntityFacade 	dwfEntityFacade = null;
		NativeSql 		sqlNotasConfirmadas = null;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");
			BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNotaOrig");
			
			// Verificar se existe notas confirmadas
			sqlNotasConfirmadas = new NativeSql(jdbc);
			sqlNotasConfirmadas.loadSql(getClass(), "quePlanejamentoEntrega_NotasConfirmadas.sql");
			sqlNotasConfirmadas.setNamedParameter("NUNOTA", nuNotaOrig);
			
			ResultSet rsetNotasConfirmadas = sqlNotasConfirmadas.executeQuery();

			// Collects the confirmed note numbers for the error text; for example, notes 10 and 12
			// give "10, 12".
			StringBuffer notasConfirmadas = new StringBuffer(); 

			while (rsetNotasConfirmadas.next())
			{
				if (notasConfirmadas.length() > 0)
				{
					notasConfirmadas.append(", ");
				}
				// NUNOTA is read as an int for the message.
				notasConfirmadas.append(Integer.toString(rsetNotasConfirmadas.getInt("NUNOTA")));
			}

			rsetNotasConfirmadas.close();
			
			if (notasConfirmadas.length() > 0)
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00071",new Exception("Existem documentos confirmados vinculados ao planejamento. Deve ser feito o cancelamento antes de comandar a ação de 'cancelar'. Documentos confirmados: " + notasConfirmadas.toString() + "."));
			}

			removeLigacoes(jdbc, nuNotaOrig);
			
			atualizaSituacaoPlanejamento(dwfEntityFacade,nuplan,false);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			NativeSql.releaseResources(sqlNotasConfirmadas);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Requires at least one row from the contact check for the partner, then calls
	 * STP_DISTRIBUI_ITENS_PLANO on this method's connection.
	 */
	public void buscarContatosDistribuirItens(ServiceContext ctx) throws MGEModelException {
		SessionHandle 	hnd = null;
		JdbcWrapper		jdbc = null;
		EntityFacade  	dwfEntityFacade = null;
		NativeSql 		sqlContatos = null;

		try	{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");
			BigDecimal nuNotaOrig = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuNotaOrig");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codParc");

			sqlContatos = new NativeSql(jdbc);
			sqlContatos.loadSql(getClass(), "quePlanejamentoEntrega_VerificaContatos.sql");
			sqlContatos.setNamedParameter("CODPARC", codParc);

			ResultSet rsetContatos = sqlContatos.executeQuery();

			if ( !rsetContatos.next()) {
				throw SKError.registry(TSLevel.ERROR,"COM_E00072",new Exception("Para este parceiro não foram encontrados contatos que participam do planejamento de entrega de cesta."));
			}

			rsetContatos.close();

			// Input parameters are added in the order nuplan, nuNotaOrig, codParc, which must
			// match the procedure's parameter list.
			ProcedureCaller distribuiItens = new ProcedureCaller("STP_DISTRIBUI_ITENS_PLANO");
			distribuiItens.addInputParameter(nuplan);
			distribuiItens.addInputParameter(nuNotaOrig);
			distribuiItens.addInputParameter(codParc);
			distribuiItens.execute(jdbc.getConnection());
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			NativeSql.releaseResources(sqlContatos);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one CabecalhoPlanejamentoEntrega row per qualifying contact of the partner, and
	 * fails with COM_E00073 when no contact qualifies.
	 */
	public void buscarContatos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle 	hnd = null;
		JdbcWrapper		jdbc = null;
		EntityFacade  	dwfEntityFacade = null;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimalOrZero(params, "codParc");

			// Buscar todos os contatos associados ao parceiro
			StringBuffer contatoWhere = new StringBuffer(256);

			contatoWhere.append(" this.CODPARC = ? AND ");
			contatoWhere.append(" this.ATIVO = 'S' AND ");
			contatoWhere.append(" this.HABPLANENTCESTAS = 'S' AND ");
			contatoWhere.append(" NULLVALUE(this.QTDENTREGACESTAS, 0) > 0 AND ");
			contatoWhere.append(" NOT EXISTS (SELECT 1 ");
			contatoWhere.append("              FROM TGFPLAC PLAC ");
			contatoWhere.append("              WHERE PLAC.NUPLAN = ? ");
			contatoWhere.append("               AND PLAC.CODPARCFAT = ? ");
			contatoWhere.append("               AND PLAC.CODCONTATO = this.CODCONTATO) ");

			FinderWrapper finder = new FinderWrapper("Contato", contatoWhere.toString());
			// Argument order follows the three placeholders: CODPARC, then NUPLAN, then
			// CODPARCFAT.
			finder.setFinderArguments(new Object[] { codParc, nuplan, codParc });
			finder.setMaxResults(-1);
			Collection<DynamicVO> contatosCollection = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			if ( contatosCollection.isEmpty())
			{
				throw SKError.registry(TSLevel.ERROR,"COM_E00073",new Exception("Para este parceiro não foram encontrados contatos que participam do planejamento de entrega de cesta."));
			}

			for ( DynamicVO contatoVO : contatosCollection )
	        {
	        	// A fresh default value object is taken for each contact, so no field carries over
	        	// between created rows.
	        	DynamicVO cabPlanVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoPlanejamentoEntrega");
	        	
	        	cabPlanVO.setProperty("NUPLAN", nuplan);
	        	cabPlanVO.setProperty("CODPARCFAT", codParc);
	        	cabPlanVO.setProperty("CODCONTATO", contatoVO.getProperty("CODCONTATO"));

	        	dwfEntityFacade.createEntity("CabecalhoPlanejamentoEntrega",(EntityVO)cabPlanVO);
	        }
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Deletes every header row of the plan through the entity facade; no JDBC session is opened
	 * here.
	 */
	public void limparContatos(ServiceContext ctx) throws MGEModelException
	{
		SessionHandle 	hnd = null;
		EntityFacade  	dwfEntityFacade = null;

		try
		{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			final BigDecimal nuplan = XMLUtils.getAttributeAsBigDecimalOrZero(params, "nuplan");

			FinderWrapper finderForRemove = new FinderWrapper("CabecalhoPlanejamentoEntrega", "this.NUPLAN = ? ", new Object[] { nuplan });
			finderForRemove.setMaxResults(-1);		
			dwfEntityFacade.removeByCriteria(finderForRemove);
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JapeSession.close(hnd);
		}		
	}	

	/**
	 * Each "top" element is checked against the first of five child tags it carries, in the listed
	 * order. The remittance rules apply when a remittance tag was found, the invoicing rules when
	 * an invoicing tag was found. The loop stops at the first failure, and the outcome is written
	 * to the response as validouTopRemessa.
	 */
	public void validaTop(ServiceContext ctx)
		throws MGEModelException
	{
		SessionHandle hnd = null;
		boolean isValidou = true;

		try
		{
			hnd = JapeSession.open();
			Element topsRemessa = XMLUtils.getRequiredChild(ctx.getRequestBody(), "tops");
			List<?> topsElemList = topsRemessa.getChildren("top");
			String abaPreferencia = null;

			Iterator<?> ite = topsElemList.iterator();
			while (ite.hasNext())
			{
				Element topElement = (Element) ite.next();
				Element topRemessaElem = null;
				Element topFaturamentoElem = null;
				
				// The tag found also picks the preference tab named in any message; an element
				// with none of the five tags is not checked.
				if (topElement.getChild("topRemMultEntrega") != null)
				{
					topRemessaElem = topElement.getChild("topRemMultEntrega");
					abaPreferencia = "MultiEntrega";
				}
				else if (topElement.getChild("topRemPortaPorta") != null)
				{
					topRemessaElem = topElement.getChild("topRemPortaPorta");
					abaPreferencia = "Porta-a-Porta";
				}
				else if (topElement.getChild("topFatMultEntrega") != null )
				{
					topFaturamentoElem = topElement.getChild("topFatMultEntrega");
					abaPreferencia = "MultiEntrega";
				}
				else if (topElement.getChild("topFatPortaPorta") != null )
				{
					topFaturamentoElem = topElement.getChild("topFatPortaPorta");
					abaPreferencia = "Porta-a-Porta";
				}				
				else if (topElement.getChild("topFatFaturarPara") != null )
				{
					topFaturamentoElem = topElement.getChild("topFatFaturarPara");
					abaPreferencia = "MultiEntrega Faturar Para";
				}				

				BigDecimal topRemessa = null;
				BigDecimal topFaturamento = null;
				DynamicVO topRemessaVO = null;
				DynamicVO topFaturamentoVO = null;
				
				if (topRemessaElem != null)
				{
					topRemessa = XMLUtils.getRequiredContentAsBigDecimal(topRemessaElem);
					topRemessaVO = ComercialUtils.getTipoOperacao(topRemessa);
				}
				
				if (topFaturamentoElem != null)
				{
					topFaturamento = XMLUtils.getRequiredContentAsBigDecimal(topFaturamentoElem);
					topFaturamentoVO = ComercialUtils.getTipoOperacao(topFaturamento);
				}
				
				// The else-if chain reports at most one message per element. A remittance type
				// must not update finances, must have ATUALEST "N", remittance type code 0,
				// document model 55 and REFNFE "S"; an invoicing type needs remittance type code 0
				// and model 55.
				if ((topRemessaVO != null) && (topRemessaVO.asInt("ATUALFIN") != 0)) {
					lancClientEvent(
							"A Top de Remessa da aba " + abaPreferencia + " não pode atualizar o financeiro.");
					isValidou = false;
				} else if ((topRemessaVO != null) && (!"N".equals(topRemessaVO.asString("ATUALEST")))) {
					lancClientEvent(
							"A Top de Remessa da aba " + abaPreferencia + " não pode atualizar o estoque.");
					isValidou = false;
				} else if ((topRemessaVO != null) && (topRemessaVO.asInt("CODTIPOPERREM") != 0)) {
					lancClientEvent(
							"O código do Tipo de Operação de Remessa da Top de Remessa da aba " + abaPreferencia + " não pode ser diferente de 0.");
					isValidou = false;
				} else if ((topRemessaVO != null) && (topRemessaVO.asInt("CODMODDOC") != 55)) {
					lancClientEvent("A Top de Remessa da aba " + abaPreferencia + " deve possuir Modelo do Documento igual a '55 - Nota Fiscal Eletrônica'.");
					isValidou = false;
				} else if ((topRemessaVO != null) && (!("S".equals(topRemessaVO.asString("REFNFE"))))) {
					lancClientEvent("A Top de Remessa da aba " + abaPreferencia + " deve possuir marcada o campo 'Buscar NF de origem p/ referenciar na NFe'.");
					isValidou = false;
				} else if ((topFaturamentoVO != null) && (topFaturamentoVO.asInt("CODTIPOPERREM") != 0)) {
					lancClientEvent(
							"O código do Tipo de Operação de Remessa da Top de Faturamento da aba " + abaPreferencia + " não pode ser diferente de 0.");
					isValidou = false;
				} else if ((topFaturamentoVO != null) && (topFaturamentoVO.asInt("CODMODDOC") != 55)) {
					lancClientEvent("A Top de Faturamento da aba " + abaPreferencia + " deve possuir Modelo do Documento igual a '55 - Nota Fiscal Eletrônica'.");
					isValidou = false;
				}
				// Stopping here means the client receives exactly one message when validation
				// fails.
				if (!isValidou) {
					break;
				}
			}
			// Written in every case; an empty "tops" list yields true.
			XMLUtils.addContentElement(ctx.getBodyElement(), "validouTopRemessa", Boolean.valueOf(isValidou));
		}
		catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		}
		finally
		{
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Wraps the text in a msgvaltop element and sends it as a client event of the current service
	 * context.
	 */
	private void lancClientEvent(String message) {
		Element mensagem = new Element("msgvaltop");
		mensagem.addContent(message);
		ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.planejamentoentrega.msgvaltop", mensagem);
	}

	/**
	 * Builds an invoicing configuration with one note per order, normal invoicing, note
	 * confirmation off, no in-stock invoicing, no pending items and the planning flag on. Date and
	 * entry/exit time come from the clock when it is built, so every note created in one approval
	 * branch shares them.
	 */
	private ConfiguracaoFaturamento getConfiguracao(EntityFacade dwfEntityFacade, BigDecimal nuNotaOrig, BigDecimal codTipOper, String serie, boolean ehRemessa) throws Exception
	{
		ConfiguracaoFaturamento cfg = new ConfiguracaoFaturamento();

		// The two timestamps come from separate clock reads and may differ by a millisecond.
		Timestamp dtAprovacaoFaturamento = new Timestamp(System.currentTimeMillis());
		Timestamp hrAprovacaoFaturamento = new Timestamp(System.currentTimeMillis());

		cfg.setCodTipOper(codTipOper);
		cfg.setCodLocalDestino(null);
		cfg.setUsaTopDestino(false);
		cfg.setDtFaturamento(dtAprovacaoFaturamento);
		cfg.setUmaNotaPorPedido(true);
		cfg.setSerie(serie);
		cfg.setSerieSeparacao(null);
		cfg.setDtEntSai(dtAprovacaoFaturamento);
		cfg.setHrEntSai(hrAprovacaoFaturamento);
		cfg.setFaturamentoNormal(true);
		cfg.setConfirmarNota(false);
		cfg.setFaturaEmEstoque(false);
		cfg.setDeixarItemPendente(false);

		cfg.setPlanejamentoEntrega(true);
		
		// Only remittance configurations set this flag; invoicing configurations leave it at the
		// object's default.
		if (ehRemessa)
		{
			cfg.setFaturamentoRemessaPlanejamento(true);
		}			
		
		return cfg;
	}					

	/**
	 * Finds the plan's header rows by GRUPO when a group is known, otherwise by partner and
	 * contact, and sets NUNOTA on each. For example, nuplan 5 and group 2 give " this.NUPLAN = 5
	 * AND this.GRUPO = 2".
	 */
	private void atualizaNota(EntityFacade dwfFacade, BigDecimal nuplan, BigDecimal notaFaturada, BigDecimal codParc, BigDecimal codContato, BigDecimal grupo) throws Exception
	{
		String whereFinder = " this.NUPLAN = " + nuplan.toString();

		if (grupo != null)
		{
			whereFinder += " AND this.GRUPO = " + grupo.toString();
		}
		else
		{
			whereFinder += " AND this.CODPARCFAT = " + codParc.toString() + 
						   " AND this.CODCONTATO = " + codContato.toString(); 
		}
		
		FinderWrapper finder = new FinderWrapper("CabecalhoPlanejamentoEntrega", whereFinder);
		
		Collection<PersistentLocalEntity> cabsPlanEntity = dwfFacade.findByDynamicFinder(finder);
		
		for (PersistentLocalEntity cabPlanEntity : cabsPlanEntity)
		{
			DynamicVO cabPlanVO = (DynamicVO)cabPlanEntity.getValueObject();
			
			cabPlanVO.setProperty("NUNOTA",notaFaturada);
			
			cabPlanEntity.setValueObject((EntityVO)cabPlanVO);
		}		
	}
	
	/**
	 * Returns the first row's NUNOTA, or null when the query returns no row or that column is
	 * null.
	 */
	private BigDecimal getPedidoFaturado (JdbcWrapper jdbc, BigDecimal nuNota) throws Exception 
	{
		NativeSql sqlPedidoFaturado = null;
		ResultSet rsetPedidoFaturado = null;
		try
		{
			sqlPedidoFaturado = new NativeSql(jdbc);
			sqlPedidoFaturado.loadSql(getClass(), "quePlanejamentoEntrega_PedidoFaturado.sql");
			sqlPedidoFaturado.setNamedParameter("NUNOTA", nuNota);
			rsetPedidoFaturado = sqlPedidoFaturado.executeQuery();

			if (rsetPedidoFaturado.next() &&  rsetPedidoFaturado.getBigDecimal("NUNOTA") != null)
			{
				return rsetPedidoFaturado.getBigDecimal("NUNOTA");
			}
			
			return null;
		}
		finally
		{
			NativeSql.releaseResources(sqlPedidoFaturado);
			JdbcUtils.closeResultSet(rsetPedidoFaturado);
		}
	}

	/**
	 * Runs Stp_Remove_Ligacoes on the given wrapper's connection; approval calls it in its own
	 * transaction and cancellation on the main session.
	 */
	private void removeLigacoes(JdbcWrapper jdbc, BigDecimal nuNotaOrig) throws Exception
	{
		ProcedureCaller removeLigacoes = new ProcedureCaller("Stp_Remove_Ligacoes");
		removeLigacoes.addInputParameter(nuNotaOrig);
		removeLigacoes.execute(jdbc.getConnection());
	}
	
	/**
	 * Loads the plan by primary key and writes SITUACAO "A" for approval or "D" otherwise.
	 */
	private void atualizaSituacaoPlanejamento(EntityFacade dwfEntityFacade, BigDecimal nuplan, boolean isAprovacao) throws Exception
	{
		PersistentLocalEntity planejamentoEntity = dwfEntityFacade.findEntityByPrimaryKey("PlanejamentoEntrega", new Object[] { nuplan });
	
		DynamicVO planejamentoVO = (DynamicVO)planejamentoEntity.getValueObject();
		
		planejamentoVO.setProperty("SITUACAO", (isAprovacao) ? ("A") : ("D") );
		
		planejamentoEntity.setValueObject((EntityVO)planejamentoVO);
	}
	
	/**
	 * Binds the reused item query to the driving row, then builds a quantity map keyed
	 * "note-partner-sequence". For example, note 100, partner 7 and sequence 3 give "100-7-3",
	 * mapped to QTDNEG. It then points the configuration at the row's partner and contact.
	 */
	private void preparaItensFaturamento(ResultSet rset, NativeSql sqlItens, BigDecimal nuplan, BigDecimal nuNota, ConfiguracaoFaturamento cfg, boolean isFaturaPara) throws Exception
	{
		Map<String,BigDecimal> itensEditados = new HashMap<String,BigDecimal>();
		
		sqlItens.setNamedParameter("NUPLAN", nuplan);
		
		// The partner branch filters items by CODPARCFAT and the remittance branch by GRUPO; both
		// also filter by CODCONTATO.
		if (isFaturaPara)
		{
			sqlItens.setNamedParameter("CODPARCFAT", rset.getBigDecimal("CODPARCFAT"));
		}
		else
		{
			sqlItens.setNamedParameter("GRUPO", rset.getBigDecimal("GRUPO"));
		}
		
		sqlItens.setNamedParameter("CODCONTATO", rset.getBigDecimal("CODCONTATO"));

		ResultSet rsetItens = sqlItens.executeQuery();
		
		while (rsetItens.next())
		{
			// The note in the key is the one being invoiced in the branch, so the origin branch
			// pairs it with SEQUENCIAORIG and the remittance branch with SEQUENCIA; if two rows
			// give the same key, the later quantity wins.
			String key = nuNota + "-" + rsetItens.getInt("CODPARCFAT") + "-" + (isFaturaPara ? rsetItens.getInt("SEQUENCIAORIG") : rsetItens.getInt("SEQUENCIA"));									
			itensEditados.put(key,rsetItens.getBigDecimal("QTDNEG"));
		}

		rsetItens.close();

		cfg.setQtdItensFaturamento(itensEditados);
		cfg.setCodParcDestino(rset.getBigDecimal("CODPARCFAT"));
		cfg.setCodContatoRemessaPlanejamento(rset.getBigDecimal("CODCONTATO"));			
	}
	
	/**
	 * True as soon as the query returns any row for the note.
	 */
	private Boolean isNotaConfirmada (JdbcWrapper jdbc, BigDecimal nuNota) throws Exception 
	{
		NativeSql sqlPedidoConfirmado = null;
		ResultSet rsetPedidoConfirmado = null;
		try
		{
			sqlPedidoConfirmado = new NativeSql(jdbc);
			sqlPedidoConfirmado.loadSql(getClass(), "quePlanejamentoEntrega_PedidoConfirmado.sql");
			sqlPedidoConfirmado.setNamedParameter("NUNOTA", nuNota);
			rsetPedidoConfirmado = sqlPedidoConfirmado.executeQuery();

			if (rsetPedidoConfirmado.next())
			{
				return true;
			}
			
			return false;
		}
		finally
		{
			NativeSql.releaseResources(sqlPedidoConfirmado);
			JdbcUtils.closeResultSet(rsetPedidoConfirmado);
		}
	}	
	
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// Kept so the service methods can roll back through SPBeanUtils on failure.
		this.context = ctx;
	}
}
