/*
 * Reads and maintains promotional discounts: it lists discount groups, finds products whose
 * promotions overlap a date range, lists products by code, discount group or product group, reads
 * a group's latest promotion, and saves a promotion together with its linked products. Each public
 * method takes a ServiceContext, reads its parameters from the JSON request body and writes a
 * single JSON object back through setJsonResponse. Every method opens a JapeSession and then a
 * JDBC session, and closes both in finally in reverse order so a failure still releases them; any
 * exception is passed to MGEModelException.throwMe. The methods share no instance state, so
 * callers may invoke them in any order.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.ejb.SessionBean;

public class PromocoesSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void getGruposPromocoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql promocoesSql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			promocoesSql = new NativeSql(jdbc);
			// DISTINCT keeps each group name once; with no ORDER BY the names come back in
			// database order, and a null group becomes a JSON null in the array through Gson
			// toJsonTree.
			ResultSet rsPromocoes = promocoesSql.executeQuery("SELECT DISTINCT GRUPODESCPROD FROM TGFDES");

			JsonArray gruposProduto = new JsonArray();

			while (rsPromocoes.next()) {
				gruposProduto.add(new Gson().toJsonTree(rsPromocoes.getString("GRUPODESCPROD")));
			}

			// The response has the shape {"gruposPromocao": [names]}.
			JsonObject responseObj = new JsonObject();
			responseObj.add("gruposPromocao", gruposProduto);
			ctx.setJsonResponse(responseObj);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void validaProdutoOuGrupo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql validaSql = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Both codes are read, but when both are present only CODPROD is used to pick the
			// query below.
			BigDecimal codprod = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODPROD");
			BigDecimal codgrupoprod = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODGRUPOPROD");
			String dataInicialString = JsonUtils.getString(ctx.getJsonRequestBody(), "DATAINICIAL");
			String dataFinalString = JsonUtils.getString(ctx.getJsonRequestBody(), "DATAFINAL");

			// At least one code is required, and both dates are required too; each missing value
			// is registered with its own error code before being thrown.
			if (codprod == null && codgrupoprod == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00868",
						new Exception("A requisi\u00e7\u00e3o deve conter CODPROD ou CODGRUPOPROD"));
			}

			if (dataInicialString == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00867",
						new Exception("A DATAINICIAL deve ser passada na requisi\u00e7\u00e3o"));
			}

			if (dataFinalString == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00866",
						new Exception("A DATAFINAL deve ser passada na requisi\u00e7\u00e3o"));
			}

			// The first format expects ISO text with a literal T and Z, read as UTC.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Se a data inicial não estiver no formato ISO, usa o formato "yyyy-MM-dd HH:mm:ss"
			try {
				// This probe parse only decides the format and its result is discarded; if the
				// initial date fails, the plain format replaces sdf and is used for both dates, so
				// both strings must be in the same format.
				@SuppressWarnings("unused")
				long ts = sdf.parse(dataInicialString).getTime();
			} catch (ParseException pe) {
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
						
			// A final date in a different format from the initial one throws ParseException here,
			// which is handed to throwMe.
			Timestamp dataInicial = new Timestamp(sdf.parse(dataInicialString).getTime());
			Timestamp dataFinal = new Timestamp(sdf.parse(dataFinalString).getTime());

			ResultSet rsValidacoes = null;

			validaSql = new NativeSql(jdbc);

			// The two queries differ only in the filter; both join promotions to products through
			// GRUPODESCPROD and list the highest promotion number first.
			if (codprod != null) {
				validaSql.appendSql("SELECT PRO.CODPROD, DES.DTINICIAL, DES.DTFINAL, DES.DESCRPROMOCAO FROM TGFDES DES INNER JOIN TGFPRO PRO ON DES.GRUPODESCPROD = PRO.GRUPODESCPROD WHERE PRO.CODPROD = :CODPROD ORDER BY DES.NUPROMOCAO DESC");
				validaSql.setNamedParameter("CODPROD", codprod);
				rsValidacoes = validaSql.executeQuery();
			} else if (codgrupoprod != null) {
				validaSql.appendSql("SELECT PRO.CODPROD, DES.DTINICIAL, DES.DTFINAL, DES.DESCRPROMOCAO FROM TGFDES DES INNER JOIN TGFPRO PRO ON DES.GRUPODESCPROD = PRO.GRUPODESCPROD WHERE PRO.CODGRUPOPROD = :CODGRUPOPROD ORDER BY DES.NUPROMOCAO DESC");
				validaSql.setNamedParameter("CODGRUPOPROD", codgrupoprod);
				rsValidacoes = validaSql.executeQuery();

			}
			
			JsonArray produtosComPromocaoAtiva = new JsonArray();

			// For each row, a product already in the output is skipped; otherwise its promotion
			// period is tested against the requested range.
			while (rsValidacoes.next()) {
				// The flag turns false when a linear scan of the output finds this product's code,
				// so the scan cost grows with the number of products already found.
				boolean iteraWhile = true;
				for (JsonElement produto : produtosComPromocaoAtiva) {
					if (produto.getAsJsonObject().get("codprod").getAsInt() == rsValidacoes.getInt("CODPROD")) {
						iteraWhile = false;
						break;
					}
				}

				if (!iteraWhile) {
					continue;
				}

				Timestamp dataInicialIteracao = rsValidacoes.getTimestamp("DTINICIAL");
				Timestamp dataFinalIteracao = rsValidacoes.getTimestamp("DTFINAL");

				// Rows whose promotion lacks a start or an end date are ignored.
				if (dataInicialIteracao != null && dataFinalIteracao != null) {

					// Bounds are inclusive and three cases count as overlap: the request lies
					// inside the promotion, the request covers its start, or the request covers
					// its end. With a promotion on days 10 to 20, a request for days 5 to 12
					// matches the second case, 12 to 15 matches the first, and 1 to 5 matches
					// none.
					if ((dataInicial.compareTo(dataInicialIteracao) >= 0 && dataFinal.compareTo(dataFinalIteracao) <= 0)
						|| ((dataInicial.compareTo(dataInicialIteracao) <= 0) && (dataFinal.compareTo(dataInicialIteracao) >= 0))
						|| ((dataInicial.compareTo(dataFinalIteracao) <= 0) && (dataFinal.compareTo(dataFinalIteracao) >= 0))) {

					// Only the first overlapping promotion per product, in descending NUPROMOCAO
					// order, is recorded; later rows for that product are skipped by the scan
					// above.
					JsonObject produtoComPromocaoAtiva = new JsonObject();
					produtoComPromocaoAtiva.addProperty("codprod", rsValidacoes.getInt("CODPROD"));
					produtoComPromocaoAtiva.addProperty("descrpromocao", rsValidacoes.getString("DESCRPROMOCAO"));

					produtosComPromocaoAtiva.add(produtoComPromocaoAtiva);
					}

				}
			}			

			// The response has the shape {"produtosPromocao": [{codprod, descrpromocao}]}.
			JsonObject produtosPromocao = new JsonObject();
			produtosPromocao.add("produtosPromocao", produtosComPromocaoAtiva);
			ctx.setJsonResponse(produtosPromocao);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getProdutoProdutos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql produtosSql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray codprodsRequest = null;
			BigDecimal codprod = null;
			String grupodescprod = null;
			BigDecimal codgrupoprod = null;
			String produtosIgnorar = null;

			// The exclusion list is kept as raw JSON text, so an array arrives with its brackets
			// and quotes, for example ["1","2"].
			if (ctx.getJsonRequestBody().get("produtosIgnorar") != null) {
				produtosIgnorar = ctx.getJsonRequestBody().get("produtosIgnorar").toString();
			}

			// Keys are read in order: produtosCodprod as an array, then grupoDesconto only when
			// that array is absent, then grupoProdutos only when no discount group was found.
			try {
				codprodsRequest = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "produtosCodprod");
				if (codprodsRequest == null) {
					grupodescprod = JsonUtils.getString(ctx.getJsonRequestBody(), "grupoDesconto");
				}

				if (grupodescprod == null) {
					codgrupoprod = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "grupoProdutos");
				}

			} catch (ClassCastException cce) {
				// When reading produtosCodprod as an array throws ClassCastException, the same key
				// is read as a single product code instead.
				codprod = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "produtosCodprod");
			}

			produtosSql = new NativeSql(jdbc);
			// The product group description comes from a scalar subquery on TGFGRU, and the
			// trailing space lets each WHERE clause be appended directly.
			String queryProdutoSemWhere = "SELECT PRO.CODPROD, PRO.DESCRPROD, PRO.GRUPODESCPROD, (SELECT DESCRGRUPOPROD FROM TGFGRU WHERE CODGRUPOPROD = PRO.CODGRUPOPROD) AS DESCRGRUPOPROD FROM TGFPRO PRO ";

			// Only one filter is applied, by precedence: code array, single code, discount group,
			// product group, and finally an exclusion list alone.
			if (codprodsRequest != null) {
				String codprodsSeparatedByComma = "";
				for (int i = 0; i < codprodsRequest.size(); i++) {
					// Quotes are removed from each element, so ["10","20"] becomes 10,20 before
					// listaCodigosSegura checks each code.
					codprodsSeparatedByComma = codprodsSeparatedByComma + codprodsRequest.get(i).toString().replaceAll("\"","");
					if (i < codprodsRequest.size() - 1) {
						codprodsSeparatedByComma = codprodsSeparatedByComma + ",";
					}
				}

				produtosSql.appendSql(queryProdutoSemWhere + "WHERE PRO.CODPROD IN(" + listaCodigosSegura(codprodsSeparatedByComma) + ")");

			} else if (codprod != null) {
				// codprod and codgrupoprod are BigDecimal values, so only their numeric text is
				// concatenated into the SQL.
				produtosSql.appendSql(queryProdutoSemWhere + "WHERE PRO.CODPROD = " + codprod);
			} else if (grupodescprod != null) {
				produtosSql.appendSql(queryProdutoSemWhere + "WHERE GRUPODESCPROD = :GRUPODESCPROD");
				produtosSql.setNamedParameter("GRUPODESCPROD", grupodescprod);
			} else if (codgrupoprod != null) {
				produtosSql.appendSql(queryProdutoSemWhere + "WHERE PRO.CODGRUPOPROD = " + codgrupoprod);
			} else if (produtosIgnorar != null) {
				// WHERE 1 = 1 gives the AND NOT IN clause below a condition to attach to when only
				// an exclusion list is sent.
				produtosSql.appendSql(queryProdutoSemWhere + "WHERE 1 = 1");
			}

			// The exclusion is added on top of whichever filter was chosen above.
			if (produtosIgnorar != null) {
				if (produtosIgnorar.contains("[")) {
					// Stripping quotes and brackets turns [] into an empty string, so no NOT IN is
					// added, while ["3","4"] becomes NOT IN(3,4).
					if (!produtosIgnorar.replaceAll("\\\"|\\[|\\]", "").trim().isEmpty()) {
						produtosSql.appendSql(" AND PRO.CODPROD NOT IN(" + listaCodigosSegura(produtosIgnorar.replaceAll("\\\"|\\[|\\]", "")) + ")");
					}
				} else {
					// A value that is not an array is passed to listaCodigosSegura as it is.
					produtosSql.appendSql(" AND PRO.CODPROD NOT IN(" + listaCodigosSegura(produtosIgnorar) + ")");
				}
			}

			ResultSet rsProdutos = produtosSql.executeQuery();

			JsonArray produtosDescontoArray = new JsonArray();

			while (rsProdutos.next()) {
				JsonObject produto = new JsonObject();
				// Each product is written with its code, description, discount group and group
				// description under produtosDesconto.
				produto.addProperty("codprod", rsProdutos.getInt("CODPROD"));
				produto.addProperty("descrprod", rsProdutos.getString("DESCRPROD"));
				produto.addProperty("grupodescprod", rsProdutos.getString("GRUPODESCPROD"));
				produto.addProperty("descrgrupoprod", rsProdutos.getString("DESCRGRUPOPROD"));

				produtosDescontoArray.add(produto);
			}

			JsonObject produtosDesconto = new JsonObject();
			produtosDesconto.add("produtosDesconto", produtosDescontoArray);
			ctx.setJsonResponse(produtosDesconto);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Mantém na lista apenas códigos numéricos; demais valores viram NULL
	private static String listaCodigosSegura(String lista) {
		StringBuilder sb = new StringBuilder();
		// The limit of -1 keeps trailing empty entries, so "1,,x,2.5," becomes
		// "1,NULL,NULL,2.5,NULL", and the count of items never changes.
		String[] codigos = lista.split(",", -1);
		for (int i = 0; i < codigos.length; i++) {
			String codigo = codigos[i].trim();
			// Accepted codes are an optional minus sign, digits, and an optional decimal part.
			sb.append(codigo.matches("-?\\d+(\\.\\d+)?") ? codigo : "NULL");
			if (i < codigos.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public void getDadosDescontosByGrupoDesc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql dadosDescontosSql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			dadosDescontosSql = new NativeSql(jdbc);

			// The group is read from the lowercase key grupodescprod, unlike the other methods.
			String grupodescprod = JsonUtils.getString(ctx.getJsonRequestBody(), "grupodescprod");

			StringBuffer sbSelect = new StringBuffer();
			sbSelect.append("SELECT ");
			sbSelect.append("DES.NUPROMOCAO, ");
			sbSelect.append("DES.DTINICIAL, ");
			sbSelect.append("DES.DTFINAL, ");
			sbSelect.append("DES.DESCRPROMOCAO, ");
			sbSelect.append("DES.VLRDESC, ");
			sbSelect.append("DES.PERCENTUAL, ");
			// The three scalar subqueries pull the buy, pay and gift values from TGFDEP for the
			// same promotion, and each one yields null when that promotion has no row there.
			sbSelect.append("(SELECT LEVE FROM TGFDEP WHERE NUPROMOCAO = DES.NUPROMOCAO) LEVE, ");
			sbSelect.append("(SELECT PAGUE FROM TGFDEP WHERE NUPROMOCAO = DES.NUPROMOCAO) PAGUE, ");
			sbSelect.append("(SELECT CODPRODGANHE FROM TGFDEP WHERE NUPROMOCAO = DES.NUPROMOCAO) AS CODPRODGANHE ");
			sbSelect.append("FROM TGFDES DES ");
			// Sorting by descending NUPROMOCAO puts the newest promotion of the group on the first
			// row.
			sbSelect.append("WHERE GRUPODESCPROD = :GRUPODESCPROD ORDER BY NUPROMOCAO DESC");

			dadosDescontosSql.appendSql(sbSelect.toString());
			dadosDescontosSql.setNamedParameter("GRUPODESCPROD", grupodescprod);
			ResultSet rsDadosDescontos = dadosDescontosSql.executeQuery();

			// Only this first row is read; any older promotions of the group are ignored.
			rsDadosDescontos.next();

			JsonObject dadosDescontos = new JsonObject();

			// Every column is read as a string, so dates and numbers go out as their database
			// text, and SQL nulls become JSON null.
			dadosDescontos.add("dataInicial", new Gson().toJsonTree(rsDadosDescontos.getString("DTINICIAL")));
			dadosDescontos.add("dataFinal", new Gson().toJsonTree(rsDadosDescontos.getString("DTFINAL")));
			dadosDescontos.add("descrpromocao", new Gson().toJsonTree(rsDadosDescontos.getString("DESCRPROMOCAO")));
			dadosDescontos.add("vlrdesc", new Gson().toJsonTree(rsDadosDescontos.getString("VLRDESC")));
			dadosDescontos.add("percentual", new Gson().toJsonTree(rsDadosDescontos.getString("PERCENTUAL")));
			dadosDescontos.add("leve", new Gson().toJsonTree(rsDadosDescontos.getString("LEVE")));
			dadosDescontos.add("pague", new Gson().toJsonTree(rsDadosDescontos.getString("PAGUE")));
			dadosDescontos.add("codprodganhe", new Gson().toJsonTree(rsDadosDescontos.getString("CODPRODGANHE")));
			dadosDescontos.add("nupromocao", new Gson().toJsonTree(rsDadosDescontos.getString("NUPROMOCAO")));

			JsonObject responseObj = new JsonObject();
			responseObj.add("dadosDescontos", dadosDescontos);
			ctx.setJsonResponse(responseObj);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void gerarDescontos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql existeDescontoEspecialSql = null;
		NativeSql desvinculaProdutosSql = null;
		NativeSql excluiTgfDepAntiga = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// A present nupromocao means an existing promotion is edited; without it a new one is
			// created.
			BigDecimal nupromocaoCtx = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "nupromocao");
			String tipoPromocao = JsonUtils.getString(ctx.getJsonRequestBody(), "tipoPromocao");
			String descricaoDesconto = JsonUtils.getString(ctx.getJsonRequestBody(), "descricaoDesconto");
			Timestamp dataInicial = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataInicial");
			Timestamp dataFinal = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataFinal");
			String grupoDesconto = JsonUtils.getString(ctx.getJsonRequestBody(), "grupoDesconto");
			BigDecimal leve = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "leve");
			// Promotions that are not seasonal need LEVE, and then either PAGUE or a gift product.
			if (!tipoPromocao.equals("sazonal") && leve == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00771",
						new IllegalArgumentException("Campo LEVE deve ser informado"));
			}
			BigDecimal pague = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "pague");
			BigDecimal produtoBrinde = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "produtoBrinde");

			if ((!tipoPromocao.equals("sazonal")) && pague == null && produtoBrinde == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00869",
						new IllegalArgumentException("Para uma promo\u00e7\u00e3o especial n\u00e3o sazonal, o campo PAGUE ou o c\u00f3digo do brinde devem se informados"));
			}

			BigDecimal valorDesc = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "valorDesconto");
			BigDecimal percentual = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "percentual");
			JsonArray produtosJsonArray = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "produtos");

			// Every product is first removed from the group, and then only the listed ones are
			// linked again, so products dropped from the list lose the group; reversing these
			// steps would remove the new links.
			desvinculaProdutosSql = new NativeSql(jdbc);
			desvinculaProdutosSql.appendSql("UPDATE TGFPRO SET GRUPODESCPROD = NULL WHERE GRUPODESCPROD = :GRUPODESCPROD");
			desvinculaProdutosSql.setNamedParameter("GRUPODESCPROD", grupoDesconto);
			desvinculaProdutosSql.executeUpdate();

			for (Object produto : produtosJsonArray) {
				// Each element is parsed again as an object, and its codprod is used as the
				// primary key to load the Produto entity.
				JsonObject produtoJson = (JsonObject) new JsonParser().parse(produto.toString());
				PersistentLocalEntity produtoEntity = dwfFacade.findEntityByPrimaryKey("Produto", produtoJson.get("codprod").getAsBigDecimal());
				DynamicVO produtoVO = (DynamicVO) produtoEntity.getValueObject();
				produtoVO.setProperty("GRUPODESCPROD", grupoDesconto);
				produtoEntity.setValueObject((EntityVO) produtoVO);

			}

			PersistentLocalEntity entityDesconto = null;
			DynamicVO descontoVO = null;

			if (nupromocaoCtx != null) {
				entityDesconto = dwfFacade.findEntityByPrimaryKey("Desconto", nupromocaoCtx);
				descontoVO = (DynamicVO) entityDesconto.getValueObject();
			} else {
				descontoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Desconto");
			}

			// The same fixed values are written on both create and edit: zero product and partner
			// codes, TIPGRUPO P, TIPGRUPOPROD G and a fixed GRUPODESCPARC pattern.
			descontoVO.setProperty("DESCRPROMOCAO", descricaoDesconto);
			descontoVO.setProperty("DTINICIAL", dataInicial);
			descontoVO.setProperty("DTFINAL", dataFinal);
			descontoVO.setProperty("CODPROD", BigDecimal.ZERO);
			descontoVO.setProperty("GRUPODESCPROD", grupoDesconto);
			descontoVO.setProperty("CODPARC", BigDecimal.ZERO);
			descontoVO.setProperty("TIPGRUPO", "P");
			descontoVO.setProperty("GRUPODESCPARC", "***************");
			descontoVO.setProperty("TIPGRUPOPROD", "G");

			// A seasonal promotion with at least one amount keeps both fields as sent, so the one
			// not sent stays null; every other case stores zero in both.
			if (tipoPromocao.equals("sazonal") && (valorDesc != null || percentual != null)) {
				descontoVO.setProperty("VLRDESC", valorDesc);
				descontoVO.setProperty("PERCENTUAL", percentual);
			} else {
				descontoVO.setProperty("VLRDESC", BigDecimal.ZERO);
				descontoVO.setProperty("PERCENTUAL", BigDecimal.ZERO);
			}

			// Edits go back through the loaded entity, and new promotions are created from the
			// default value object.
			if (nupromocaoCtx != null) {
				entityDesconto.setValueObject((EntityVO) descontoVO);
			} else {
				dwfFacade.createEntity("Desconto", (EntityVO) descontoVO);
			}

			if (tipoPromocao.matches("levePague|leveGanhe")) {
				boolean existeDescontoEspecial = false;

				// TGFDEP is checked only when editing, so a new promotion always gets a new
				// special-discount record.
				if (nupromocaoCtx != null) {
					existeDescontoEspecialSql = new NativeSql(jdbc);
					existeDescontoEspecialSql.appendSql("SELECT COUNT(1) AS COUNTVALUE FROM TGFDEP WHERE NUPROMOCAO = :NUPROMOCAO");
					existeDescontoEspecialSql.setNamedParameter("NUPROMOCAO", descontoVO.asBigDecimal("NUPROMOCAO"));

					ResultSet rsExisteDescontoEspecial = existeDescontoEspecialSql.executeQuery();
					rsExisteDescontoEspecial.next();

					if (rsExisteDescontoEspecial.getInt("COUNTVALUE") > 0) {
						existeDescontoEspecial = true;
					}

					if (rsExisteDescontoEspecial != null) {
						rsExisteDescontoEspecial.close();
					}
				}
				// The field unused by the chosen type is cleared, so switching between the two
				// types removes the old PAGUE or gift value.
				if (tipoPromocao.equals("levePague")) {
					produtoBrinde = null;
				} else if (tipoPromocao.equals("leveGanhe")) {
					pague = null;
				}

				PersistentLocalEntity entityDescontoEspecial = null;
				DynamicVO descontoEspecialVO = null;

				// An existing record is updated through its key nupromocaoCtx, and otherwise a
				// record is created with the promotion's NUPROMOCAO.
				if (existeDescontoEspecial) {
					entityDescontoEspecial = dwfFacade.findEntityByPrimaryKey("DescontosEspeciais", nupromocaoCtx);
					descontoEspecialVO = (DynamicVO) entityDescontoEspecial.getValueObject();
					descontoEspecialVO.setProperty("NUPROMOCAO", nupromocaoCtx);
					descontoEspecialVO.setProperty("LEVE", leve);
					descontoEspecialVO.setProperty("PAGUE", pague);
					descontoEspecialVO.setProperty("CODPRODGANHE", produtoBrinde);
					entityDescontoEspecial.setValueObject((EntityVO) descontoEspecialVO);
				} else {
					EntityVO EntityDescontoEspecialVO = dwfFacade.getDefaultValueObjectInstance("DescontosEspeciais");
					descontoEspecialVO = (DynamicVO) EntityDescontoEspecialVO;
					descontoEspecialVO.setProperty("NUPROMOCAO", descontoVO.asBigDecimal("NUPROMOCAO"));
					descontoEspecialVO.setProperty("LEVE", leve);
					descontoEspecialVO.setProperty("PAGUE", pague);
					descontoEspecialVO.setProperty("CODPRODGANHE", produtoBrinde);
					dwfFacade.createEntity("DescontosEspeciais", (EntityVO) descontoEspecialVO);
				}

			} else {
				// For every other type, including seasonal, the promotion's TGFDEP rows are
				// deleted, so a promotion changed to seasonal loses its old buy and pay data.
				excluiTgfDepAntiga = new NativeSql(jdbc);
				excluiTgfDepAntiga.appendSql("DELETE FROM TGFDEP WHERE NUPROMOCAO = :NUPROMOCAO");
				excluiTgfDepAntiga.setNamedParameter("NUPROMOCAO", descontoVO.asBigDecimal("NUPROMOCAO"));
				excluiTgfDepAntiga.executeUpdate();

			}

			JsonObject responseObj = new JsonObject();
			responseObj.add("sucesso", new Gson().toJsonTree(true));
			ctx.setJsonResponse(responseObj);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Only the statements this call actually created are released, before the sessions are
			// closed.
			if (desvinculaProdutosSql != null) {
				NativeSql.releaseResources(desvinculaProdutosSql);
			}
			if (existeDescontoEspecialSql != null) {
				NativeSql.releaseResources(existeDescontoEspecialSql);
			}
			if (excluiTgfDepAntiga != null) {
				NativeSql.releaseResources(excluiTgfDepAntiga);
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

}
