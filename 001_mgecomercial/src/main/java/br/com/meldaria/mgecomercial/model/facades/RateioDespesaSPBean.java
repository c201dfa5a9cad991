/*
 * Web-service endpoints for spreading an expense (rateio) across fixed assets. salvarNota creates
 * a pending header from an invoice number and returns its NURATEIO. salvarBens adds asset/product
 * items with zero value under a given NURATEIO. concluirRateio first checks that no item has zero
 * value, then toggles the header between P and C, then recalculates each item's asset values from
 * its linked invoice. Each public method opens its own JapeSession and closes it in finally, and
 * sends any failure through SPBeanUtils.throwExceptionRollingBack with the stored SessionContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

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
import br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RateioDespesaSPBean implements SessionBean
{

	/**
	 * Set by setSessionContext and passed to SPBeanUtils.throwExceptionRollingBack on every
	 * failure; it stays null if setSessionContext is never called.
	 */
	protected SessionContext context;

	/**
	 * Expects a body with nuRateio and an array pecas of objects holding codBem and codProd; one
	 * ItemDespesaInstalacaoBem row is created per element, in array order, all inside one
	 * JapeSession.
	 */
	public void salvarBens(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			JsonObject params = ctx.getJsonRequestBody();

			BigDecimal nuRateio = JsonUtils.getBigDecimal(params, "nuRateio");

			JsonObject result = new JsonObject();
			BigDecimal produto = null;
			String bem = null;
			// With an empty pecas array nothing is inserted, and produto and bem stay null in the
			// response.
			for (JsonElement jsonElement : JsonUtils.getJsonArray(params, "pecas"))
			{
				BemParam peca = new BemParam();
				peca.setCodBem(JsonUtils.getString((JsonObject) jsonElement, "codBem"));
				peca.setCodProd(JsonUtils.getBigDecimal((JsonObject) jsonElement, "codProd"));
				bem = peca.getCodBem();
				produto = peca.getCodProd();
				inserirItemRateioBens(peca, nuRateio);
			}
			// produto and bem echo only the last element processed, not the whole list.
			result.addProperty("rateio", nuRateio);
			result.addProperty("produto", produto);
			result.addProperty("bem", bem);

			ctx.setJsonResponse(result);

		} catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each item starts with VLRRATEIO zero, and concluirRateio throws COM_E00323 while any item of
	 * the allocation still has VLRRATEIO zero, so these rows must get values before the status can
	 * change.
	 */
	private void inserirItemRateioBens(BemParam peca, BigDecimal nuRateio) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO despInstBemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemDespesaInstalacaoBem");
		despInstBemVO.setProperty("NURATEIO", nuRateio);
		despInstBemVO.setProperty("CODPROD", peca.getCodProd());
		despInstBemVO.setProperty("CODBEM", peca.getCodBem());
		despInstBemVO.setProperty("VLRRATEIO", BigDecimal.ZERO);

		dwfFacade.createEntity("ItemDespesaInstalacaoBem", (EntityVO) despInstBemVO);
	}

	/**
	 * Creates the header with status P and zero totals, then returns the NURATEIO read back from
	 * the VO after createEntity; this method never sets NURATEIO itself, so its value comes from
	 * the default instance or the creation.
	 */
	private BigDecimal insereCabecalhoRateioBem(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO despInstBemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DespesaInstalacaoBem");
		despInstBemVO.setProperty("NUNOTADESP", nuNota);
		despInstBemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		despInstBemVO.setProperty("DTALTER", TimeUtils.getNow());
		despInstBemVO.setProperty("NUNOTADESP", nuNota);
		despInstBemVO.setProperty("VLRTOTRATEIO", BigDecimal.ZERO);
		despInstBemVO.setProperty("VLRPENDNOTA", BigDecimal.ZERO);
		despInstBemVO.setProperty("STATUSRATEIO", "P");
		dwfFacade.createEntity("DespesaInstalacaoBem", (EntityVO) despInstBemVO);

		return despInstBemVO.asBigDecimal("NURATEIO");
	}

	public void salvarNota(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			JsonObject returnToMsg = new JsonObject();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject result = new JsonObject();

			// itenSelected carries the invoice number; a missing key yields zero, which is stored
			// as NUNOTADESP.
			BigDecimal nuNota = JsonUtils.getBigDecimalOrZero(requestBody, "itenSelected");

			hnd = JapeSession.open();

			BigDecimal nuRateio = insereCabecalhoRateioBem(nuNota);
			returnToMsg.addProperty("NURATEIO", nuRateio);
			result.add("returnToMsg", returnToMsg);
			ctx.setJsonResponse(result);

		} catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally
		{
			JapeSession.close(hnd);
		}
	}

	/**
	 * Toggles the allocation status: a stored C becomes P, and anything else becomes C. The
	 * zero-value check runs before either direction, and the asset recalculation runs after the
	 * status update in both directions.
	 */
	public void concluirRateio(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal nuRateio = JsonUtils.getBigDecimalOrZero(requestBody, "nuRateio");

			JsonObject result = new JsonObject();

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			// This JDBC session is handed to validarVlrRateioZerado and
			// atualizaVlrTotDespesasAbaBens, so both run their native queries on it.
			jdbc.openSession();

			// A false result means at least one TCIDIBI row of this allocation has VLRRATEIO = 0;
			// the exception returned by SKError.registry is thrown and reaches the catch below,
			// which rolls back.
			if (!validarVlrRateioZerado(jdbc, nuRateio))
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00323",
						new Exception("Há Bens cadastrados que não possuem valores vinculados a nota."));
			}

			String statusRateio;
			String oldStatusRateio;
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

			// The current status is read by native SQL from TCIDIB. For example, a stored C gives
			// the new status P, while P, null or a missing row gives C.
			if ("C".equals(NativeSql.getString("STATUSRATEIO", "TCIDIB", "NURATEIO = ?", new Object[] { nuRateio })))
			{
				statusRateio = "P";
				oldStatusRateio = "C";
			} else
			{
				statusRateio = "C";
				oldStatusRateio = "P";
			}
			
			// Only when reopening a concluded allocation (C back to P) is
			// ImobilizadoHelper.hasDepreciacao called for it, and the call comes before the status
			// is changed.
			if ("C".equalsIgnoreCase(oldStatusRateio)){
				ImobilizadoHelper helper = new ImobilizadoHelper();
				helper.hasDepreciacao(nuRateio);
			}

			updateStatusNota(jdbc, nuRateio, codUsuLogado, statusRateio);

			atualizaVlrTotDespesasAbaBens(jdbc, nuRateio);
			
			result.addProperty("statusRateio", statusRateio);
			ctx.setJsonResponse(result);

		} catch (Exception e)
		{
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally
		{
			// The JDBC session opened in the try is closed first and the Jape session second; both
			// are closed even when an exception was thrown.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * For every TCIDIBI item of the allocation, finds its BemNotafiscal link and loads the
	 * Imobilizado entity by (CODBEM, CODPROD) and the invoice item by (NUNOTA, SEQUENCIA).
	 * ImobilizadoHelper then recalculates the asset values, and the VO is written back to the
	 * entity.
	 */
	private void atualizaVlrTotDespesasAbaBens(JdbcWrapper jdbc, BigDecimal nuRateio) throws Exception
	{

		NativeSql queryTCIDIBI = null;
		ResultSet resultado = null;

		DynamicVO cabVO = null;
		DynamicVO topVO = null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		try
		{

			queryTCIDIBI = new NativeSql(jdbc);

			queryTCIDIBI.appendSql("SELECT CODBEM, CODPROD FROM TCIDIBI WHERE NURATEIO = :NURATEIO");

			queryTCIDIBI.setNamedParameter("NURATEIO", nuRateio);

			resultado = queryTCIDIBI.executeQuery();

			while (resultado.next())
			{

				// Pegando dados do resultado
				String codBem = resultado.getString("CODBEM");
				BigDecimal codProd = resultado.getBigDecimal("CODPROD");

				// Buscando a NF
				Collection<?> bensNotasFiscais = dwfFacade.findByDynamicFinderAsVO(
						new FinderWrapper("BemNotafiscal", "this.CODBEM = ? AND this.CODPROD = ?", new Object[] { codBem, codProd }));

				// Items with no linked invoice are skipped and the following items are still
				// recalculated.
				if (bensNotasFiscais.isEmpty())
				{
					continue;
				}

				// When several links match, only the first one returned by the finder is used.
				DynamicVO bemNotaFiscalVO = (DynamicVO) bensNotasFiscais.iterator().next();

				BigDecimal nuNota = bemNotaFiscalVO.asBigDecimal("NUNOTA");
				BigDecimal sequencia = bemNotaFiscalVO.asBigDecimal("SEQUENCIA");

				// Buscando o Bem pela PK (CODBEM, CODPROD)
				PersistentLocalEntity imobilizadoPersistentEntity = dwfFacade.findEntityByPrimaryKey("Imobilizado",
						new Object[] { codBem, codProd });
				DynamicVO imobilizadoVO = (DynamicVO) imobilizadoPersistentEntity.getValueObject();

				// The header and operation type are loaded from the item's invoice and reused while
				// later items share the same invoice.
				if (cabVO == null || !nuNota.equals(cabVO.asBigDecimal("NUNOTA")))
				{
					cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					topVO = cabVO.asDymamicVO("TipoOperacao");
				}

				DynamicVO itemNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });

				// A new helper is built for each item, bound to the caller's JDBC session and
				// loaded with the current invoice header before the calculation.
				ImobilizadoHelper imobilizadoHelper = new ImobilizadoHelper();

				imobilizadoHelper.setJdbcWrapper(jdbc);

				imobilizadoHelper.carregarNota(cabVO);

				imobilizadoHelper.calcularValoresImobilizado(imobilizadoVO, itemNotaVO, topVO, dwfFacade);

				// Atualizar o VO novamente
				imobilizadoPersistentEntity.setValueObject((EntityVO) imobilizadoVO);
			}

		} finally
		{
			// Always runs, so the result set and query are always released.
			JdbcUtils.closeResultSet(resultado);
			NativeSql.releaseResources(queryTCIDIBI);
		}
	}

	/**
	 * Returns true when no item of the allocation has VLRRATEIO = 0, including when the allocation
	 * has no items at all; returns false as soon as one such row exists.
	 */
	private boolean validarVlrRateioZerado(JdbcWrapper jdbc, BigDecimal nuRateio) throws Exception
	{

		NativeSql sqlUpdateConcluirRateio = null;
		ResultSet resultado = null;

		try
		{

			sqlUpdateConcluirRateio = new NativeSql(jdbc);

			sqlUpdateConcluirRateio.appendSql("SELECT 1 FROM TCIDIBI WHERE NURATEIO = :NURATEIO AND VLRRATEIO = 0");

			sqlUpdateConcluirRateio.setNamedParameter("NURATEIO", nuRateio);

			resultado = sqlUpdateConcluirRateio.executeQuery();

			if (!resultado.next())
			{
				return true;
			}

		} finally
		{
			JdbcUtils.closeResultSet(resultado);
			NativeSql.releaseResources(sqlUpdateConcluirRateio);
		}

		return false;

	}

	/**
	 * Loads the header entity by NURATEIO and saves the new status together with the user from
	 * AuthenticationInfo.getCurrent() and the current time.
	 */
	private void updateStatusNota(JdbcWrapper jdbc, BigDecimal nuRateio, BigDecimal codUsuLogado, String statusRateio) throws Exception
	{

		// Atualizando Rateio
		PersistentLocalEntity despInstBemEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("DespesaInstalacaoBem", nuRateio);
		DynamicVO despInstBemVO = (DynamicVO) despInstBemEntity.getValueObject();
		despInstBemVO.setProperty("STATUSRATEIO", statusRateio);
		despInstBemVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		despInstBemVO.setProperty("DTALTER", TimeUtils.getNow());

		despInstBemEntity.setValueObject((EntityVO) despInstBemVO);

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

	/**
	 * Only this callback stores state; the other lifecycle methods here do nothing.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;

	}
}
