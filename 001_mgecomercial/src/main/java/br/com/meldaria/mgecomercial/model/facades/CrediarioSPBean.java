/*
 * Serves credit-sale (crediário) requests. Each public method reads its parameters from the JSON
 * body of a ServiceContext, then either runs native SQL against the credit and financial tables or
 * delegates to CrediarioHelper, and writes a JSON object back with setJsonResponse. Every method
 * follows the same order: get the DWF facade, open a JapeSession, open the facade's JdbcWrapper
 * session and do the work. In finally it releases each NativeSql it created, then closes the JDBC
 * session before the Jape session. The methods share no fields, so each call holds its own
 * sessions and statements, and failures caught inside the try are handed to
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgecomercial.model.facades.helpper.CrediarioHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Implements the EJB SessionBean interface, so instances are created and managed by the container;
 * the only field is serialVersionUID.
 */
public class CrediarioSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Expects a nomesTabelas array in the body. Answers {campos: {NOMECAMPO: {descricao, opcoes:
	 * [{opcao, valor}]}}}, with one entry per TDDCAM field of the listed tables; opcoes comes from
	 * TDDOPC and is an empty array when a field has no options.
	 */
	public void getDescricaoAndOpcaoCampos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql descricaoCamposSql = null;
		NativeSql opcoesCampoSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// hnd and jdbc are assigned inside the try so that finally can close whatever was
			// opened; if an earlier step fails they are passed to closeSession and close as null.
			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray arrayTabelas = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "nomesTabelas");
			List<String> nomesTabelasAsVarchar = new ArrayList<>();
			// Each element is a Gson JsonElement, and for a JSON string its toString keeps the
			// surrounding double quotes, which are stripped after joining.
			for (Object nomeTabela : arrayTabelas) {
				// aspas simples duplicadas para nao quebrar o literal SQL
				nomesTabelasAsVarchar.add("'" + nomeTabela.toString().replace("'", "''") + "'");
			}

			// Worked example: ["TGFFIN","TGFCRED"] gives '"TGFFIN"' and '"TGFCRED"', joined as
			// '"TGFFIN"','"TGFCRED"'; removing every double quote leaves 'TGFFIN','TGFCRED' for
			// the IN list.
			String inContentSqlDescricaoCampos = StringUtils.join(nomesTabelasAsVarchar.toArray(), ",").replaceAll("\"", ""); //$NON-NLS-1$
			// An empty array joins to an empty string, so the error is registered under COM_E00781
			// and thrown before any query runs; it then goes through the catch to throwMe.
			if (inContentSqlDescricaoCampos == null || inContentSqlDescricaoCampos.equals("")) { //$NON-NLS-1$
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00781", //$NON-NLS-1$
						new MGEModelException("Deve ser passado um array com um ou mais nomes de tabelas para o servi\u00E7o, getDescricaoAndOpcaoCampos")); //$NON-NLS-1$
			}

			StringBuilder sbSqlDescricaoCampos = new StringBuilder();
			sbSqlDescricaoCampos.append("SELECT CAM.NOMECAMPO, CAM.DESCRCAMPO, CAM.NOMETAB "); //$NON-NLS-1$
			sbSqlDescricaoCampos.append("FROM TDDCAM CAM "); //$NON-NLS-1$
			sbSqlDescricaoCampos.append("WHERE CAM.NOMETAB IN(" + inContentSqlDescricaoCampos + ")"); //$NON-NLS-1$ //$NON-NLS-2$

			descricaoCamposSql = new NativeSql(jdbc);
			ResultSet rsDescricaoCampos = descricaoCamposSql.executeQuery(sbSqlDescricaoCampos.toString());

			JsonObject campos = new JsonObject();
			// One row per field of the requested tables, and each row runs its own option query,
			// so N fields cost N+1 queries.
			while (rsDescricaoCampos.next()) {
				JsonObject campo = new JsonObject();
				campo.addProperty("descricao", rsDescricaoCampos.getString("DESCRCAMPO")); //$NON-NLS-1$ //$NON-NLS-2$

				StringBuilder sbSqlOpcoesCampo = new StringBuilder();
				sbSqlOpcoesCampo.append("SELECT OPC.VALOR, OPC.OPCAO "); //$NON-NLS-1$
				sbSqlOpcoesCampo.append("FROM TDDOPC OPC "); //$NON-NLS-1$
				sbSqlOpcoesCampo.append("INNER JOIN TDDCAM CAM ON OPC.NUCAMPO = CAM.NUCAMPO "); //$NON-NLS-1$
				// Filters on both table and field name from the current outer row, because the
				// same field name can exist in several tables.
				sbSqlOpcoesCampo.append("WHERE CAM.NOMETAB = '" + rsDescricaoCampos.getString("NOMETAB") + "' "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				sbSqlOpcoesCampo.append("AND CAM.NOMECAMPO = '" + rsDescricaoCampos.getString("NOMECAMPO") + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Releases the previous iteration's statement before the reference is replaced;
				// finally only sees the last one, so earlier statements would otherwise stay open.
				if (opcoesCampoSql != null) {
					NativeSql.releaseResources(opcoesCampoSql);
				}
				opcoesCampoSql = new NativeSql(jdbc);
				ResultSet rsOpcoesCampo = opcoesCampoSql.executeQuery(sbSqlOpcoesCampo.toString());

				JsonArray opcoesCampo = new JsonArray();
				while (rsOpcoesCampo.next()) {
					JsonObject opcao = new JsonObject();
					opcao.addProperty("opcao", rsOpcoesCampo.getString("OPCAO")); //$NON-NLS-1$ //$NON-NLS-2$
					opcao.addProperty("valor", rsOpcoesCampo.getString("VALOR")); //$NON-NLS-1$ //$NON-NLS-2$
					opcoesCampo.add(opcao);
				}

				campo.add("opcoes", opcoesCampo); //$NON-NLS-1$
				// Keyed by field name only: a later row with the same NOMECAMPO from another table
				// replaces the earlier entry, because Gson's JsonObject.add overwrites existing
				// members.
				campos.add(rsDescricaoCampos.getString("NOMECAMPO"), campo); //$NON-NLS-1$
			}

			JsonObject responseObj = new JsonObject();
			responseObj.add("campos", campos); //$NON-NLS-1$

			ctx.setJsonResponse(responseObj);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Statements are released before the JDBC session they run on is closed.
			if (descricaoCamposSql != null) {
				NativeSql.releaseResources(descricaoCamposSql);
			}
			if (opcoesCampoSql != null) {
				NativeSql.releaseResources(opcoesCampoSql);
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads NUNOTA and CODCONTRATO and runs three aggregates over the receivable (RECDESP = 1)
	 * TGFFIN installments of that note. Combines them into an average and answers {mediaAtraso,
	 * pk}.
	 */
	public void getMediaDiasAtraso(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql somaDatabaixaAbertaSql = null;
		NativeSql somaDataBaixadaSql = null;
		NativeSql somaFinSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// nunota is concatenated into each query. When it is absent the text becomes "NUNOTA =
			// null", which matches no rows in SQL, so the count is zero and the result is zero.
			BigDecimal nunota = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "NUNOTA"); //$NON-NLS-1$
			BigDecimal pk = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODCONTRATO"); //$NON-NLS-1$

			// T1
			StringBuilder sbSomaDatabaixaAberta = new StringBuilder();
			// T1 sums the SNK_DATE_DIFF values between the current timestamp and DTVENC over
			// installments not yet settled (DHBAIXA null); SUM over no rows is NULL, which the
			// loop below leaves as ZERO.
			sbSomaDatabaixaAberta.append(" SELECT (SUM(SNK_DATE_DIFF(CURRENT_TIMESTAMP , DTVENC))) "); //$NON-NLS-1$
			sbSomaDatabaixaAberta.append(" AS SOMADATASEMBAIXA FROM TGFFIN WHERE RECDESP = 1 "); //$NON-NLS-1$
			sbSomaDatabaixaAberta.append(" AND DHBAIXA IS NULL AND NUNOTA = " + nunota); //$NON-NLS-1$

			somaDatabaixaAbertaSql = new NativeSql(jdbc);
			ResultSet rsSomaDatabaixaAberta = somaDatabaixaAbertaSql.executeQuery(sbSomaDatabaixaAberta.toString());

			BigDecimal somaDataSemBaixa = BigDecimal.ZERO;
			// The aggregate returns a single row; a NULL sum keeps the ZERO default.
			while (rsSomaDatabaixaAberta.next()) {
				if (rsSomaDatabaixaAberta.getBigDecimal("SOMADATASEMBAIXA") != null) {
					somaDataSemBaixa = rsSomaDatabaixaAberta.getBigDecimal("SOMADATASEMBAIXA"); //$NON-NLS-1$
				}
			}
			// T1

			// T2
			StringBuilder sbSomaDataVencimento = new StringBuilder();
			// T2 does the same over settled installments, measuring from DHBAIXA instead of the
			// current timestamp.
			sbSomaDataVencimento.append(" SELECT (SUM(SNK_DATE_DIFF(DHBAIXA , DTVENC))) "); //$NON-NLS-1$
			sbSomaDataVencimento.append(" AS SOMADATABAIXADA FROM TGFFIN WHERE RECDESP = 1 "); //$NON-NLS-1$
			sbSomaDataVencimento.append(" AND DHBAIXA IS NOT NULL AND NUNOTA = " + nunota); //$NON-NLS-1$

			somaDataBaixadaSql = new NativeSql(jdbc);
			ResultSet rsSomaDataBaixada = somaDataBaixadaSql.executeQuery(sbSomaDataVencimento.toString());

			BigDecimal somaDataVencimento = BigDecimal.ZERO;
			while (rsSomaDataBaixada.next()) {
				if (rsSomaDataBaixada.getBigDecimal("SOMADATABAIXADA") != null) {
					somaDataVencimento = rsSomaDataBaixada.getBigDecimal("SOMADATABAIXADA"); //$NON-NLS-1$
				}
			}
			// T2

			// TS
			StringBuilder sbSomaFinSql = new StringBuilder();
			// TS counts every receivable installment of the note, open or settled, and is the
			// divisor for the average.
			sbSomaFinSql.append(" SELECT COUNT(1) AS SOMAFIN FROM TGFFIN  "); //$NON-NLS-1$
			sbSomaFinSql.append(" WHERE RECDESP = 1  AND NUNOTA = " + nunota); //$NON-NLS-1$

			somaFinSql = new NativeSql(jdbc);
			ResultSet rsSomaFin = somaFinSql.executeQuery(sbSomaFinSql.toString());

			BigDecimal somaFin = BigDecimal.ZERO;
			while (rsSomaFin.next()) {
				if (rsSomaFin.getBigDecimal("SOMAFIN") != null) {
					somaFin = rsSomaFin.getBigDecimal("SOMAFIN"); //$NON-NLS-1$
				}
			}
			// TS

			// MDA (Média Dias em Atraso)
			BigDecimal mediaDiasAtraso = BigDecimal.ZERO;

			// A zero count yields zero directly and keeps the divisions below from running with a
			// zero divisor.
			if (somaFin.compareTo(BigDecimal.ZERO) == 0) {
				mediaDiasAtraso = BigDecimal.ZERO;
			} else if (somaDataVencimento.compareTo(BigDecimal.ZERO) == 0 && somaDataSemBaixa.compareTo(BigDecimal.ZERO) == 0) {
				mediaDiasAtraso = BigDecimal.ZERO;
			} else if (somaDataVencimento.compareTo(BigDecimal.ZERO) == 1 && somaDataSemBaixa.compareTo(BigDecimal.ZERO) == 1) {
				BigDecimal somaData = somaDataVencimento.add(somaDataSemBaixa);
				mediaDiasAtraso = BigDecimalUtil.divide(somaData, somaFin, 64);
			} else if (somaDataSemBaixa.compareTo(BigDecimal.ZERO) == 1) {
				mediaDiasAtraso = BigDecimalUtil.divide(somaDataSemBaixa, somaFin, 64);
			} else if (somaDataVencimento.compareTo(BigDecimal.ZERO) == 1) {
				mediaDiasAtraso = BigDecimalUtil.divide(somaDataVencimento, somaFin, 64);
			}
			// MDA (Média Dias em Atraso)

			// Retorno
			JsonObject responseObj = new JsonObject();
			responseObj.addProperty("mediaAtraso", mediaDiasAtraso); //$NON-NLS-1$
			// pk is echoed back unchanged so the caller can pair the average with its contract.
			responseObj.addProperty("pk", pk); //$NON-NLS-1$

			ctx.setJsonResponse(responseObj);
			// Retorno
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (somaDatabaixaAbertaSql != null) {
				NativeSql.releaseResources(somaDatabaixaAbertaSql);
			}
			if (somaDataBaixadaSql != null) {
				NativeSql.releaseResources(somaDataBaixadaSql);
			}
			if (somaFinSql != null) {
				NativeSql.releaseResources(somaFinSql);
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads CODCLIENTE and an optional LIMITECREDITO. When a new limit is given, it first updates
	 * TGFCREDCLI; it then reports the client's open amounts, the name of the user stored in
	 * CODUSUCADASTRO, the current limit and the newest audit timestamp.
	 */
	public void getCredito(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nomeUsuarioSql = null;
		NativeSql limiteCreditoSql = null;
		NativeSql somaVencidasAtrasadasSql = null;
		NativeSql somaAVencerSql = null;
		NativeSql alteraLimiteCreditoSql = null;
		NativeSql dataUltimaAlteracaoSql = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal codCliente = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODCLIENTE"); //$NON-NLS-1$
			// The user comes from the current authentication, not from the request body.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal limiteCred = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "LIMITECREDITO"); //$NON-NLS-1$

			// Without LIMITECREDITO the call is read-only. The update runs before every read, so
			// limiteCred and nomeUsu in the same response already reflect the change.
			if (codUsu != null && limiteCred != null) {
				StringBuilder sbAlteraLimiteCredito = new StringBuilder();
				sbAlteraLimiteCredito.append(" UPDATE TGFCREDCLI SET LIMCREDITO =  " + limiteCred); //$NON-NLS-1$
				sbAlteraLimiteCredito.append(" , CODUSUCADASTRO = " + codUsu); //$NON-NLS-1$
				sbAlteraLimiteCredito.append(" WHERE CODCLIENTE =  " + codCliente); //$NON-NLS-1$

				alteraLimiteCreditoSql = new NativeSql(jdbc);
				alteraLimiteCreditoSql.executeUpdate(sbAlteraLimiteCredito.toString());
			}

			StringBuilder sbSomaAVencer = new StringBuilder();
			// Sums VLRDESDOB of open receivable installments due after now, across every note that
			// TGFCRED links to the client.
			sbSomaAVencer.append(" SELECT SUM(VLRDESDOB) AS SOMAVENCIDAS FROM TGFFIN  "); //$NON-NLS-1$
			sbSomaAVencer.append(" WHERE NUNOTA IN (SELECT DISTINCT NUNOTA FROM TGFCRED WHERE CODCLIENTE = " + codCliente + " )"); //$NON-NLS-1$ //$NON-NLS-2$
			sbSomaAVencer.append(" AND DHBAIXA IS NULL AND RECDESP = 1 AND DTVENC > CURRENT_TIMESTAMP "); //$NON-NLS-1$

			somaAVencerSql = new NativeSql(jdbc);
			ResultSet rsSomaAVencer = somaAVencerSql.executeQuery(sbSomaAVencer.toString());

			BigDecimal somaAVencer = BigDecimal.ZERO;
			while (rsSomaAVencer.next()) {
				if (rsSomaAVencer.getBigDecimal("SOMAVENCIDAS") != null) {
					somaAVencer = rsSomaAVencer.getBigDecimal("SOMAVENCIDAS"); //$NON-NLS-1$
				}
			}

			StringBuilder sbSomaVencidasAtrasadas = new StringBuilder();
			// Same installment set as above, but due before now.
			sbSomaVencidasAtrasadas.append(" SELECT SUM(VLRDESDOB) AS SOMAVENCIDASATRASADAS FROM TGFFIN "); //$NON-NLS-1$
			sbSomaVencidasAtrasadas.append(" WHERE NUNOTA IN (SELECT DISTINCT NUNOTA FROM TGFCRED WHERE CODCLIENTE = " + codCliente + " )"); //$NON-NLS-1$ //$NON-NLS-2$
			sbSomaVencidasAtrasadas.append(" AND DHBAIXA IS NULL AND RECDESP = 1 AND DTVENC < CURRENT_TIMESTAMP "); //$NON-NLS-1$

			somaVencidasAtrasadasSql = new NativeSql(jdbc);
			ResultSet rsSomaVencidasAtrasadas = somaVencidasAtrasadasSql.executeQuery(sbSomaVencidasAtrasadas.toString());

			BigDecimal somaVencidasAtrasadas = BigDecimal.ZERO;
			while (rsSomaVencidasAtrasadas.next()) {
				if (rsSomaVencidasAtrasadas.getBigDecimal("SOMAVENCIDASATRASADAS") != null) {
					somaVencidasAtrasadas = rsSomaVencidasAtrasadas.getBigDecimal("SOMAVENCIDASATRASADAS"); //$NON-NLS-1$
				}
			}

			StringBuilder sbBuscaNomeUsuario = new StringBuilder();
			sbBuscaNomeUsuario.append(" SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = "); //$NON-NLS-1$
			// The subquery is compared with =, so it must yield at most one row; nomeUsu stays an
			// empty string when no user matches.
			sbBuscaNomeUsuario.append(" (SELECT CODUSUCADASTRO FROM TGFCREDCLI WHERE CODCLIENTE = " + codCliente + " )"); //$NON-NLS-1$ //$NON-NLS-2$

			nomeUsuarioSql = new NativeSql(jdbc);
			ResultSet rsBuscaNomeUsuario = nomeUsuarioSql.executeQuery(sbBuscaNomeUsuario.toString());

			String nomeUsuario = ""; //$NON-NLS-1$
			while (rsBuscaNomeUsuario.next()) {
				if (rsBuscaNomeUsuario.getString("NOMEUSU") != null) { //$NON-NLS-1$
					nomeUsuario = rsBuscaNomeUsuario.getString("NOMEUSU"); //$NON-NLS-1$
				}
			}

			StringBuilder sblimiteCredito = new StringBuilder();
			// limiteCred stays ZERO when the client has no TGFCREDCLI row or its limit is null.
			sblimiteCredito.append(" SELECT LIMCREDITO FROM TGFCREDCLI WHERE CODCLIENTE = " + codCliente); //$NON-NLS-1$

			limiteCreditoSql = new NativeSql(jdbc);
			ResultSet rslimiteCredito = limiteCreditoSql.executeQuery(sblimiteCredito.toString());

			BigDecimal limiteCredito = BigDecimal.ZERO;
			while (rslimiteCredito.next()) {
				if (rslimiteCredito.getBigDecimal("LIMCREDITO") != null) {
					limiteCredito = rslimiteCredito.getBigDecimal("LIMCREDITO"); //$NON-NLS-1$
				}
			}

			Timestamp dataUltimaAlteracao = null;
			dataUltimaAlteracaoSql = new NativeSql(jdbc);
			// Descending order combined with a single-row limit keeps only the newest DHALTER; it
			// stays null when the client has no audit rows and is then sent as JSON null.
			dataUltimaAlteracaoSql.appendSql("SELECT DHALTER FROM TGFCREDAUDIT WHERE CODCLIENTE = " + codCliente + " ORDER BY DHALTER DESC"); //$NON-NLS-1$ //$NON-NLS-2$
			dataUltimaAlteracaoSql.setMaxRows(1);

			ResultSet rsDataUltimaAlteracao = dataUltimaAlteracaoSql.executeQuery();
			while (rsDataUltimaAlteracao.next()) {
				if (rsDataUltimaAlteracao.getTimestamp("DHALTER") != null) { //$NON-NLS-1$
					dataUltimaAlteracao = rsDataUltimaAlteracao.getTimestamp("DHALTER"); //$NON-NLS-1$
				}
			}

			JsonObject responseObj = new JsonObject();
			responseObj.addProperty("somaVencAtrasadas", somaVencidasAtrasadas); //$NON-NLS-1$
			responseObj.addProperty("somaAVencer", somaAVencer); //$NON-NLS-1$
			responseObj.addProperty("nomeUsu", nomeUsuario); //$NON-NLS-1$
			responseObj.addProperty("limiteCred", limiteCredito); //$NON-NLS-1$
			// Timestamp.toString yields the JDBC escape format yyyy-mm-dd hh:mm:ss.fffffffff.
			responseObj.addProperty("dataUltimaAlteracao", dataUltimaAlteracao != null ? dataUltimaAlteracao.toString() : null); //$NON-NLS-1$
			ctx.setJsonResponse(responseObj);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (nomeUsuarioSql != null) {
				NativeSql.releaseResources(nomeUsuarioSql);
			}
			if (limiteCreditoSql != null) {
				NativeSql.releaseResources(limiteCreditoSql);
			}
			if (somaVencidasAtrasadasSql != null) {
				NativeSql.releaseResources(somaVencidasAtrasadasSql);
			}
			if (somaAVencerSql != null) {
				NativeSql.releaseResources(somaAVencerSql);
			}
			if (alteraLimiteCreditoSql != null) {
				NativeSql.releaseResources(alteraLimiteCreditoSql);
			}
			if (dataUltimaAlteracaoSql != null) {
				NativeSql.releaseResources(dataUltimaAlteracaoSql);
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The facade and both sessions are opened before the try, so an exception while opening
	 * propagates as thrown, skipping throwMe and the finally block.
	 */
	public void insertOrUpdateClienteCrediario(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			JsonObject clienteCrediarioObj = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "cliente"); //$NON-NLS-1$
			// The helper receives the facade and the "cliente" object. The isInserting flag and
			// ctx are passed to it, and this method sets no response itself.
			CrediarioHelper ch = new CrediarioHelper(dwfFacade, clienteCrediarioObj);

			ch.insertOrUpdateClienteCrediario(JsonUtils.getBoolean(ctx.getJsonRequestBody(), "isInserting"), ctx); //$NON-NLS-1$
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getClientesWithPaginacaoAndPesquisa(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			JsonObject paginacao = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "paginacao"); //$NON-NLS-1$
			// The paginacao object goes to the helper unchanged, and its return value becomes the
			// response.
			ctx.setJsonResponse(CrediarioHelper.getClientesWithPaginacaoAndPesquisa(paginacao, dwfFacade));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getCliente(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			BigDecimal codigoCliente = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODCLIENTE"); //$NON-NLS-1$
			// The check runs inside the try, so the error registered under COM_E00782 also reaches
			// throwMe through the catch, and the helper is never called with a null code.
			if (codigoCliente == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00782", new IllegalArgumentException("O campo CODCLIENTE \u00E9 obrigat\u00F3rio!")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			ctx.setJsonResponse(CrediarioHelper.getCliente(codigoCliente, dwfFacade));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void removerCliente(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			BigDecimal codigoCliente = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODCLIENTE"); //$NON-NLS-1$
			if (codigoCliente == null) {
				// Same check under COM_E00783; on success nothing is written to the response.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00783", new IllegalArgumentException("O campo CODCLIENTE \u00E9 obrigat\u00F3rio!")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			CrediarioHelper.removerCliente(codigoCliente, dwfFacade);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds one filtered query over installments joined to contract, client and partner, then
	 * adds per-contract totals of installments due before now to each row. Answers
	 * {parcelasFiltradasCrediario, parcelasMesRecorrente}, where the second part comes from
	 * CrediarioHelper.
	 */
	public void getSituacaoParcelasCrediario(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		NativeSql filtroParcelasSql = null;
		NativeSql sqlCamposAdicionaisFiltro = null;
		NativeSql sqlParcelasCrediarioMesRecorrente = null;
		try {
			BigDecimal contrato = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "contrato"); //$NON-NLS-1$
			String nome = JsonUtils.getString(ctx.getJsonRequestBody(), "nome"); //$NON-NLS-1$
			BigDecimal cpf = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "cpf"); //$NON-NLS-1$
			String status = JsonUtils.getString(ctx.getJsonRequestBody(), "status"); //$NON-NLS-1$

			JsonObject intervaloSequencia = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "intervaloSequencia"); //$NON-NLS-1$
			JsonObject intervaloVencimento = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "intervaloVencimento"); //$NON-NLS-1$

			// 1.1 Consulta para encontrar as parcelas de acordo com o filtro passado

			filtroParcelasSql = new NativeSql(jdbc);

			StringBuilder sbSqlFiltroParcelas = new StringBuilder();
			sbSqlFiltroParcelas.append("SELECT "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("FIN.NUFIN, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("CLI.CODCLIENTE, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("CRED.CODCONTRATO, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("PAR.NOMEPARC, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("CRED.QTDPARCELAS, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("FIN.DTVENCINIC, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("FIN.VLRDESDOB, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("CRED.VLRCONTRATO, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("PAR.TELEFONE, "); //$NON-NLS-1$
			sbSqlFiltroParcelas.append("PAR.EMAIL, "); //$NON-NLS-1$
			// The helper supplies the select expression that produces the STATUSPARCELA column
			// read for each row.
			sbSqlFiltroParcelas.append(CrediarioHelper.queryCampoStatusParcelas());
			sbSqlFiltroParcelas.append(" FROM TGFFIN FIN "); //$NON-NLS-1$

			if (contrato != null) {
				// The contract filter is part of the join condition and is bound as a named
				// parameter rather than concatenated.
				sbSqlFiltroParcelas.append("INNER JOIN TGFCRED CRED ON CRED.NUNOTA = FIN.NUNOTA AND CRED.CODCONTRATO = :CODCONTRATO "); //$NON-NLS-1$
				filtroParcelasSql.setNamedParameter("CODCONTRATO", contrato); //$NON-NLS-1$
			} else {
				sbSqlFiltroParcelas.append("INNER JOIN TGFCRED CRED ON CRED.NUNOTA = FIN.NUNOTA "); //$NON-NLS-1$
			}
			sbSqlFiltroParcelas.append("INNER JOIN TGFCREDCLI CLI ON CRED.CODCLIENTE = CLI.CODCLIENTE "); //$NON-NLS-1$

			// Without cpf or nome the condition becomes IS NOT NULL, which still drops partners
			// whose CGC_CPF or NOMEPARC is null. cpf is written into the text as a number, while
			// nome is bound.
			String cpfSqlString = cpf != null ? "= " + cpf : "IS NOT NULL"; //$NON-NLS-1$ //$NON-NLS-2$
			String nomeparcSqlString = nome != null ? "LIKE LOWER(:NOMEPARC)" : "IS NOT NULL"; //$NON-NLS-1$ //$NON-NLS-2$
			if (nome != null) {
				// Example: nome "Ana" binds "%Ana%". Both sides are lowered, so it matches
				// "MARIANA".
				filtroParcelasSql.setNamedParameter("NOMEPARC", "%" + nome + "%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			sbSqlFiltroParcelas.append("INNER JOIN TGFPAR PAR ON CLI.CODCLIENTE = PAR.CODPARC AND PAR.CGC_CPF " + cpfSqlString + " AND LOWER(PAR.NOMEPARC) " + nomeparcSqlString + " "); //$NON-NLS-1$ //$NON-NLS-2$

			// Inicio do filtro na Where

			List<String> whereAndFiltroParcelas = new ArrayList<>();
			// A is open and due on or after now, P is settled, and V is open and past due. Any
			// other letter adds no condition and leaves CURRENTDATE unbound, since no placeholder
			// then uses it.
			if (status != null) {
				Timestamp currentDate = TimeUtils.getNow();
				boolean insereCurrentDateParam = true;
				if (status.equalsIgnoreCase("A")) { //$NON-NLS-1$
					whereAndFiltroParcelas.add("(FIN.DHBAIXA IS NULL AND DTVENC >= :CURRENTDATE) "); //$NON-NLS-1$
				} else if (status.equalsIgnoreCase("P")) { //$NON-NLS-1$
					whereAndFiltroParcelas.add("(FIN.DHBAIXA IS NOT NULL) "); //$NON-NLS-1$
				} else if (status.equalsIgnoreCase("V")) { //$NON-NLS-1$
					whereAndFiltroParcelas.add("(FIN.DHBAIXA IS NULL AND DTVENC < :CURRENTDATE) "); //$NON-NLS-1$
				} else {
					insereCurrentDateParam = false;
				}

				if (insereCurrentDateParam) {
					filtroParcelasSql.setNamedParameter("CURRENTDATE", currentDate); //$NON-NLS-1$
				}
			}

			if (intervaloSequencia != null) {
				JsonElement minSequencia = intervaloSequencia.get("min"); //$NON-NLS-1$
				JsonElement maxSequencia = intervaloSequencia.get("max"); //$NON-NLS-1$

				// Both bounds give an inclusive BETWEEN, while a single bound is strict. Example:
				// min 2 and max 4 keep sequences 2, 3 and 4; min 2 alone keeps 3 onward. JSON
				// nulls count as absent.
				if (minSequencia != null && !minSequencia.isJsonNull() && maxSequencia != null && !maxSequencia.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.SEQUENCIA BETWEEN :INICIOSEQUENCIA AND :FIMSEQUENCIA "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("INICIOSEQUENCIA", minSequencia.getAsString()); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("FIMSEQUENCIA", maxSequencia.getAsString()); //$NON-NLS-1$
				} else if (minSequencia != null && !minSequencia.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.SEQUENCIA > :INICIOSEQUENCIA "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("INICIOSEQUENCIA", minSequencia.getAsString()); //$NON-NLS-1$
				} else if (maxSequencia != null && !maxSequencia.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.SEQUENCIA < :FIMSEQUENCIA "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("FIMSEQUENCIA", maxSequencia.getAsString()); //$NON-NLS-1$
				}
			}

			if (intervaloVencimento != null) {
				JsonElement minVencimento = intervaloVencimento.get("min"); //$NON-NLS-1$
				JsonElement maxVencimento = intervaloVencimento.get("max"); //$NON-NLS-1$

				// Date bounds are converted by the helper before binding. Unlike the sequence
				// filter, a single bound here is inclusive (>= or <=).
				if (minVencimento != null && !minVencimento.isJsonNull() && maxVencimento != null && !maxVencimento.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.DTVENC BETWEEN :INICIOVENCIMENTO AND :FIMVENCIMENTO "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("INICIOVENCIMENTO", CrediarioHelper.UTCDateToDDMMYYYY(minVencimento.getAsString())); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("FIMVENCIMENTO", CrediarioHelper.UTCDateToDDMMYYYY(maxVencimento.getAsString())); //$NON-NLS-1$
				} else if (minVencimento != null && !minVencimento.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.DTVENC >= :INICIOVENCIMENTO "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("INICIOVENCIMENTO", CrediarioHelper.UTCDateToDDMMYYYY(minVencimento.getAsString())); //$NON-NLS-1$
				} else if (maxVencimento != null && !maxVencimento.isJsonNull()) {
					whereAndFiltroParcelas.add("FIN.DTVENC <= :FIMVENCIMENTO "); //$NON-NLS-1$
					filtroParcelasSql.setNamedParameter("FIMVENCIMENTO", CrediarioHelper.UTCDateToDDMMYYYY(maxVencimento.getAsString())); //$NON-NLS-1$
				}
			}

			// Only the first condition gets WHERE. Example: status P plus a lone minimum sequence
			// produce "WHERE (FIN.DHBAIXA IS NOT NULL) AND FIN.SEQUENCIA > :INICIOSEQUENCIA".
			for (int i = 0; i < whereAndFiltroParcelas.size(); i++) {
				if (i == 0) {
					sbSqlFiltroParcelas.append("WHERE " + whereAndFiltroParcelas.get(i)); //$NON-NLS-1$
				} else {
					sbSqlFiltroParcelas.append("AND " + whereAndFiltroParcelas.get(i)); //$NON-NLS-1$
				}
			}
			filtroParcelasSql.appendSql(sbSqlFiltroParcelas.toString());

			ResultSet filtroParcelasRs = filtroParcelasSql.executeQuery();
			JsonArray arrayParcelasCrediario = new JsonArray();

			List<Integer> codContratosCrediario = new ArrayList<>();
			// One JSON object per installment row that passes the filters.
			while (filtroParcelasRs.next()) {
				JsonObject parcela = new JsonObject();
				parcela.addProperty("CODCONTRATO", filtroParcelasRs.getBigDecimal("CODCONTRATO")); //$NON-NLS-1$ //$NON-NLS-2$

				// Collects distinct contract codes in first-seen order for the IN list of the
				// second query; contains on a List scans linearly.
				if (!codContratosCrediario.contains(filtroParcelasRs.getInt("CODCONTRATO"))) { //$NON-NLS-1$
					codContratosCrediario.add(filtroParcelasRs.getInt("CODCONTRATO")); //$NON-NLS-1$
				}

				parcela.addProperty("NUFIN", filtroParcelasRs.getString("NUFIN")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("CODCLIENTE", filtroParcelasRs.getString("CODCLIENTE")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("NOMEPARC", filtroParcelasRs.getString("NOMEPARC")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("QTDPARCELAS", filtroParcelasRs.getBigDecimal("QTDPARCELAS")); //$NON-NLS-1$ //$NON-NLS-2$
				// A null DTVENCINIC is sent as JSON null instead of calling toString on it.
				parcela.addProperty("DTVENCINIC", filtroParcelasRs.getTimestamp("DTVENCINIC") != null ? filtroParcelasRs.getTimestamp("DTVENCINIC").toString() : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				parcela.addProperty("VLRCONTRATO", filtroParcelasRs.getBigDecimal("VLRCONTRATO")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("VLRDESDOB", filtroParcelasRs.getBigDecimal("VLRDESDOB")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("TELEFONE", filtroParcelasRs.getString("TELEFONE")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("EMAIL", filtroParcelasRs.getString("EMAIL")); //$NON-NLS-1$ //$NON-NLS-2$
				parcela.addProperty("STATUSPARCELA", filtroParcelasRs.getString("STATUSPARCELA")); //$NON-NLS-1$ //$NON-NLS-2$

				arrayParcelasCrediario.add(parcela);
			}
			// 1.1 Consulta para encontrar as parcelas de acordo com o filtro passado

			// 1.2 Transacao para pegar os campos adicionais das parcelas filtradas
			JsonArray arrayParcelasCamposAdicionaisCrediario = new JsonArray();
			// Skipped when no row matched, so the IN list is never empty; the filtered array in
			// the response then stays empty.
			if (arrayParcelasCrediario.size() > 0) {
				sqlCamposAdicionaisFiltro = new NativeSql(jdbc);

				StringBuilder sbSqlCamposAdicionais = new StringBuilder();
				// Per contract, counts installments due before now and sums VLRDESDOB + VLRJURO.
				// There is no DHBAIXA condition, so settled installments with a past due date are
				// included.
				sbSqlCamposAdicionais.append("SELECT CODCONTRATO, SUM(FIN.VLRDESDOB + FIN.VLRJURO) AS SOMAPARCELAS, COUNT(1) AS QTDPARCELAS FROM TGFCRED CRED "); //$NON-NLS-1$
				sbSqlCamposAdicionais.append("INNER JOIN TGFFIN FIN ON CRED.NUNOTA = FIN.NUNOTA "); //$NON-NLS-1$
				sbSqlCamposAdicionais.append("WHERE FIN.DTVENC < CAST(CURRENT_TIMESTAMP AS TIMESTAMP) "); //$NON-NLS-1$
				sbSqlCamposAdicionais.append("AND CRED.CODCONTRATO IN(" + StringUtils.joinArray(codContratosCrediario.toArray(), ",") + ") "); //$NON-NLS-1$ //$NON-NLS-2$
				sbSqlCamposAdicionais.append("GROUP BY CODCONTRATO"); //$NON-NLS-1$

				sqlCamposAdicionaisFiltro.appendSql(sbSqlCamposAdicionais.toString());
				ResultSet camposAdicionaisSqlRs = sqlCamposAdicionaisFiltro.executeQuery();
				Map<Integer, JsonObject> camposAdicionaisMap = new HashMap<>();
				while (camposAdicionaisSqlRs.next()) {
					JsonObject camposAdicionaisContrato = new JsonObject();
					camposAdicionaisContrato.addProperty("quantidadeParcelasVencidas", camposAdicionaisSqlRs.getBigDecimal("QTDPARCELAS")); //$NON-NLS-1$ //$NON-NLS-2$
					camposAdicionaisContrato.addProperty("somaparcelasVencidasComJuros", camposAdicionaisSqlRs.getBigDecimal("SOMAPARCELAS")); //$NON-NLS-1$ //$NON-NLS-2$

					// Keyed by int, the same way each row's CODCONTRATO is read back below, so the
					// lookup matches.
					camposAdicionaisMap.put(camposAdicionaisSqlRs.getInt("CODCONTRATO"), camposAdicionaisContrato); //$NON-NLS-1$
				}

				for (JsonElement ElementParcelaCrediario : arrayParcelasCrediario) {
					JsonObject parcelaCrediario = ElementParcelaCrediario.getAsJsonObject();
					int codContrato = parcelaCrediario.get("CODCONTRATO").getAsInt(); //$NON-NLS-1$

					// Contracts with no installment due before now get no entry in the map, so
					// their rows lack the two fields instead of carrying zeros.
					if (camposAdicionaisMap.get(codContrato) != null) {
						parcelaCrediario.addProperty("SOMAPARCELASVENCIDASCOMJUROS", camposAdicionaisMap.get(codContrato).get("somaparcelasVencidasComJuros").getAsBigDecimal()); //$NON-NLS-1$ //$NON-NLS-2$
						parcelaCrediario.addProperty("NUMEROPARCELASVENCIDASCONTRATO", camposAdicionaisMap.get(codContrato).get("quantidadeParcelasVencidas").getAsBigDecimal()); //$NON-NLS-1$ //$NON-NLS-2$

					}
					// Adds the same objects, modified in place; every filtered row is appended,
					// enriched or not.
					arrayParcelasCamposAdicionaisCrediario.add(parcelaCrediario);
				}
			}

			// 1.2 Transacao para pegar os campos adicionais das parcelas filtradas

			// 2.1 Consulta para encontrar os dados da situacao das parcelas recorrentes do
			// mes de acordo com o filtro passado

			JsonObject parcelasMesRecorrente = CrediarioHelper.getSituacaoParcelasCrediarioMesRecorrente(jdbc);
			// 2.1 Consulta para encontrar os dados da situacao das parcelas recorrentes do
			// mes de acordo com o filtro passado

			JsonObject responseObj = new JsonObject();
			responseObj.add("parcelasFiltradasCrediario", arrayParcelasCamposAdicionaisCrediario); //$NON-NLS-1$
			// The current-month summary is computed by the helper on the same JDBC session,
			// independent of the request filters.
			responseObj.add("parcelasMesRecorrente", parcelasMesRecorrente); //$NON-NLS-1$
			ctx.setJsonResponse(responseObj);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (filtroParcelasSql != null) {
				NativeSql.releaseResources(filtroParcelasSql);
			}
			if (sqlCamposAdicionaisFiltro != null) {
				NativeSql.releaseResources(sqlCamposAdicionaisFiltro);
			}
			if (sqlParcelasCrediarioMesRecorrente != null) {
				NativeSql.releaseResources(sqlParcelasCrediarioMesRecorrente);
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns the same helper summary that getSituacaoParcelasCrediario sends as
	 * parcelasMesRecorrente, as the whole response.
	 */
	public void getSituacaoParcelasCrediarioMesRecorrente(ServiceContext ctx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		try {
			JsonObject parcelasMesRecorrente = CrediarioHelper.getSituacaoParcelasCrediarioMesRecorrente(jdbc);

			ctx.setJsonResponse(parcelasMesRecorrente);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
