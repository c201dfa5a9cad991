package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.ConsultaProdutosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PageLoaderUtil;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean
{
    private class ParametrosHistoricoConsumo
    {
        int qtdeDiasRetroacao;
        String filtroHistCons;
        String filtroUltNeg;
        Map<String, Object> configuracao;
        BigDecimal nuNota;
        BigDecimal codParcHistConsumo;
        int qtdeAserUsada;
        Element produtos;
        String tipoExec;
        String strOrderBy;
        BigDecimal parcUsuLogado;
        Pair filtroPadraoHistoricoConsumo;
        Timestamp dtNegPeriodo;
        Timestamp dtIni;
        Timestamp dtFim;
        boolean historicoConsumo;
        boolean usaTriagem;
        int proximaCompra;
        
        PageLoaderUtil.Pagination pagination;
    }

    private class InfoUltNota {
        BigDecimal ultNuNota;
        Timestamp ultDtNeg;
        BigDecimal ultValor;
        BigDecimal qtdNeg;
    }

    private Element buildProductHistElem(ResultSet rs, ParametrosHistoricoConsumo paramHistCon, NativeSql queQtdeMediaProduto,
										 NativeSql queMediaDiasCompra, InfoUltNota infoUltNota) throws Exception, SQLException
	{
        Element produto = buildProductElem(rs);
        // O campo AGRUPMIN controla se a quantidade vai ser arredondada.
        double agrupMin = rs.getDouble("AGRUPMIN");
        double qtdProduto = rs.getDouble("QTDPRODUTO");
        
        // With triage and qtdeAserUsada equal to 1, the quantity from the last note replaces the
        // query's QTDPRODUTO. A null qtdNeg becomes zero.
        if(paramHistCon.usaTriagem && paramHistCon.qtdeAserUsada == 1) {
			qtdProduto = BigDecimalUtil.getValueOrZero(infoUltNota.qtdNeg).doubleValue();		
        }
        
        if(agrupMin > 0) {
			// AGRUPMIN rounds the quantity to a multiple of the grouping. With quantity 7 and
			// AGRUPMIN 5, round(1.4)=1 gives 5, the remainder 2 is not zero, so the quantity
			// becomes (1+1)*5 = 10.
			double qtdAgrupaMin = Math.round(qtdProduto / agrupMin) * agrupMin;
			// The difference is rounded to 3 decimals so that floating-point noise from the
			// division does not count as a remainder.
			double resultAgrupa = BigDecimalUtil.getRoundedDouble(qtdProduto - qtdAgrupaMin, 3);
			
			if (resultAgrupa != 0) {
				qtdProduto = (Math.round(qtdProduto / agrupMin) + 1) * agrupMin;
			}        	
        }
        
		BigDecimal qtdProd = BigDecimalUtil.getValueOrZero(new BigDecimal(qtdProduto));

		// In consumption-history mode the suggested quantity starts at zero, and the computed
		// value is only shown as the last purchase quantity.
		if(paramHistCon.historicoConsumo)
		{
			XMLUtils.addContentElement(produto, "QTDPRODUTO", BigDecimal.ZERO);
			XMLUtils.addContentElement(produto, "QTDULTCOMPRA", qtdProd);
		}
		else
		{
			XMLUtils.addContentElement(produto, "QTDPRODUTO", qtdProd);
		}

		// A null CONTROLE becomes a single space. This value is also bound to :CONTROLE in the
		// follow-up queries, so it has to match how the items store an empty control.
		String controle = rs.getString("CONTROLE") == null ? " " : rs.getString("CONTROLE");
		XMLUtils.addContentElement(produto, "CONTROLE", XMLUtils.getStringOrEmpty(controle));
		
		if(paramHistCon.usaTriagem)
		{
			if(infoUltNota.ultValor != null)
			{
				BigDecimal decVlr = rs.getBigDecimal("DECVLR");
				BigDecimal ultValor = infoUltNota.ultValor;
				if(decVlr != null)
				{
					ultValor = BigDecimalUtil.getRounded(infoUltNota.ultValor, decVlr.intValue());
				}

				XMLUtils.addContentElement(produto, "PRECOUSADO", 
										   XMLUtils.getStringOrEmpty(ultValor.toString()));
			}

			XMLUtils.addContentElement(produto, "DTNEG", 
									   XMLUtils.getStringOrEmpty(infoUltNota.ultDtNeg != null ? 
																 ConsultaProdutosHelper.DDMMYYYY.format(infoUltNota.ultDtNeg) : 
																 null));
			XMLUtils.addContentElement(produto, "COMPLDESC", XMLUtils.getStringOrEmpty(rs.getString("COMPLDESC")));
			XMLUtils.addContentElement(produto, "MARCA", XMLUtils.getStringOrEmpty(rs.getString("MARCA")));
			XMLUtils.addContentElement(produto, "QTDNOTAS", XMLUtils.getStringOrEmpty(rs.getString("QTDNOTAS")));

			queMediaDiasCompra.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
			queMediaDiasCompra.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
			queMediaDiasCompra.setNamedParameter("CONTROLE", controle);

			// Only the date parameters that the shared WHERE fragment declares are bound. A single
			// retroaction date takes precedence over an explicit range. The same rule is repeated
			// for the quantity query below.
			if (paramHistCon.dtNegPeriodo != null) {
				queMediaDiasCompra.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if (paramHistCon.dtIni != null && paramHistCon.dtFim != null) {
				queMediaDiasCompra.setNamedParameter("DTINI", paramHistCon.dtIni);
				queMediaDiasCompra.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			ResultSet rsMediaEmDiasDaCompraDoProd = null;
			Timestamp dtProxCompra = null;

			try
			{
				rsMediaEmDiasDaCompraDoProd = queMediaDiasCompra.executeQuery();
				// The next purchase can only be projected when the average query returns a row and
				// a last negotiation date is known. Otherwise both fields are emitted empty.
				if (rsMediaEmDiasDaCompraDoProd.next() && infoUltNota.ultDtNeg != null)
				{
					// The average interval is rounded to whole days. For example, a last purchase
					// on the 10th with an average of 14.6 days gives 15 days, so the next purchase
					// is the 25th.
					int mediaEmDiasParaCompraDoProd = BigDecimalUtil.getRounded(rsMediaEmDiasDaCompraDoProd.getBigDecimal("MEDIA"), 0).intValue();

					GregorianCalendar dtUltCompraDoProd = new GregorianCalendar();
					dtUltCompraDoProd.setTimeInMillis(infoUltNota.ultDtNeg.getTime());
					dtUltCompraDoProd.add(GregorianCalendar.DATE, mediaEmDiasParaCompraDoProd);
					dtProxCompra = new Timestamp(dtUltCompraDoProd.getTimeInMillis());

					XMLUtils.addContentElement(produto, "INTMEDIO", mediaEmDiasParaCompraDoProd);
					XMLUtils.addContentElement(produto, "PROXCOMPRA", ConsultaProdutosHelper.DDMMYYYY.format(dtProxCompra));
				}
				else
				{
					XMLUtils.addContentElement(produto, "INTMEDIO", XMLUtils.getStringOrEmpty(""));
					XMLUtils.addContentElement(produto, "PROXCOMPRA", XMLUtils.getStringOrEmpty(""));
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rsMediaEmDiasDaCompraDoProd);
			}

			// proximaCompra filters products. With 1, only products whose projected date is today
			// or earlier are kept; with 2, only those with a later date are kept. With either
			// filter, a product with no projection is dropped.
			if (paramHistCon.proximaCompra > 0)
			{

				Timestamp hoje = TimeUtils.getNow();

				if (dtProxCompra == null)
				{
					// Returning null tells the caller to discard this product instead of adding it
					// to the result.
					return null;
				}
				else
				{
					if (paramHistCon.proximaCompra == 1 && dtProxCompra.compareTo(hoje) > 0) return null;
					if (paramHistCon.proximaCompra == 2 && dtProxCompra.compareTo(hoje) <= 0) return null;
				}
			}

			queQtdeMediaProduto.setNamedParameter("CODPARC", rs.getBigDecimal("CODPARC"));
			queQtdeMediaProduto.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
			queQtdeMediaProduto.setNamedParameter("CONTROLE", controle);

			if (paramHistCon.dtNegPeriodo != null) {
				queQtdeMediaProduto.setNamedParameter("DTNEG", paramHistCon.dtNegPeriodo);
			} else if (paramHistCon.dtIni != null && paramHistCon.dtFim != null) {
				queQtdeMediaProduto.setNamedParameter("DTINI", paramHistCon.dtIni);
				queQtdeMediaProduto.setNamedParameter("DTFIM", paramHistCon.dtFim);
			}

			ResultSet rsQtdeMediaPorProduto = null;
			try
			{
				rsQtdeMediaPorProduto = queQtdeMediaProduto.executeQuery();
				if (rsQtdeMediaPorProduto.next())
				{
					// The average quantity is rounded to a whole number before it is written.
					double media = BigDecimalUtil.getRounded(rsQtdeMediaPorProduto.getBigDecimal("QTDEMEDIA"), 0).doubleValue();
					XMLUtils.addContentElement(produto, "QTDEMEDIA", media);
				}
				else
				{
					XMLUtils.addContentElement(produto, "QTDEMEDIA", XMLUtils.getStringOrEmpty(""));
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rsQtdeMediaPorProduto);
			}

		}
		else
		{
			// Without triage the price shown is the current table price rather than the last
			// negotiated one.
			XMLUtils.addContentElement(produto, "PRECOUSADO",
					XMLUtils.getStringOrEmpty(getPrecoAtual(rs, paramHistCon.configuracao, paramHistCon.parcUsuLogado, paramHistCon.nuNota)));
		}
		return produto;
    }
    
    private NativeSql getSqlQtdeMediaPorProduto(JdbcWrapper jdbc, String fromHistConsumo, String whereHistConsumo)
			throws Exception {
    	// The prepared query is cached in the Jape session under a key built from the FROM and
    	// WHERE fragments. Different filters therefore get separate entries, and the cache is used
    	// only while a session exists.
    	String chave = this.getClass().getName() + "@cache_getSqlQtdeMediaPorProduto" + StringUtils.getNullAsEmpty(fromHistConsumo) + StringUtils.getNullAsEmpty(whereHistConsumo);
		
    	NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			// A cached query keeps the parameters of the previous product, so they are cleared
			// before it is reused.
			query.cleanParameters();
			
			return query;
		}
		
		query = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		query.appendSql(" SELECT TGFITE.CODPROD, AVG(TGFITE.QTDNEG) AS QTDEMEDIA ");
		query.appendSql(" FROM TGFCAB TGFCAB ");
		query.appendSql(" INNER JOIN TGFITE TGFITE ON TGFITE.NUNOTA = TGFCAB.NUNOTA ");
		query.appendSql(fromHistConsumo);
		query.appendSql(" WHERE TGFCAB.CODPARC = :CODPARC ");
		query.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
		query.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		query.appendSql(whereHistConsumo);
		query.appendSql(" GROUP BY TGFITE.CODPROD ");
		
		if(JapeSession.hasCurrentSession()) 
		{
			JapeSession.putProperty(chave, query);
		}

		return query;
	}
        
    private NativeSql getSqlMediaEmDiasParaCompraDoProd(JdbcWrapper jdbc, String fromHistConsumo, String whereHistConsumo) throws Exception {
    	// This key uses the hash codes of the fragments, so two different fragments with equal
    	// hashes would share one cached query.
    	String chave = this.getClass().getName() + "@cache_getSqlMediaEmDiasParaCompraDoProd" + StringUtils.getNullAsEmpty(fromHistConsumo).hashCode() + StringUtils.getNullAsEmpty(whereHistConsumo).hashCode();		
		
		NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			query.cleanParameters();
			
			return query;
		}
		
		query = new NativeSql(jdbc);
        query.setReuseStatements(true);
        query.appendSql(" SELECT CODPROD, AVG(DIFF) AS MEDIA ");
        query.appendSql(" FROM ( ");
        query.appendSql(" SELECT TGFITE.CODPROD, TGFCAB.DTNEG, ");
        // DIFF is the number of days between consecutive negotiation dates of the product. The
        // first date has no predecessor and counts as 0, which lowers the average.
        query.appendSql(" nullValue(diffdays([DTNEG],[LAG(DTNEG) OVER (PARTITION BY CODPROD ORDER BY DTNEG)]), 0) AS DIFF ");
        query.appendSql("      FROM TGFCAB TGFCAB ");
        query.appendSql("           INNER JOIN TGFITE TGFITE ON TGFITE.NUNOTA = TGFCAB.NUNOTA ");
        query.appendSql(fromHistConsumo);
        query.appendSql("      WHERE TGFCAB.CODPARC = :CODPARC ");
        query.appendSql("        AND TGFITE.CODPROD = :CODPROD ");
        query.appendSql("        AND TGFITE.CONTROLE = :CONTROLE ");
        query.appendSql(whereHistConsumo);
        // Grouping by date means several notes on the same day count as one purchase.
        query.appendSql("      GROUP BY TGFITE.CODPROD, TGFCAB.DTNEG ");
        query.appendSql("     ) MEDIA ");
        query.appendSql(" GROUP BY CODPROD ");
        
        if (JapeSession.hasCurrentSession()) 
        {
			JapeSession.putProperty(chave, query);
		}
        
        return query;
    }
    
    private NativeSql getSqlUtimaNota(JdbcWrapper jdbc, boolean ultNegPorProd, String filtroUltNeg) throws Exception {
    	String chave = this.getClass().getName() + "@cache_getSqlUtimaNota" + ultNegPorProd + StringUtils.getNullAsEmpty(filtroUltNeg).hashCode();
		
		NativeSql query = null;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(chave) != null) 
		{
			query = (NativeSql) JapeSession.getProperty(chave);
			query.cleanParameters();
			
			return query;
		}

		Map<String, String> aliases = new HashMap<>();
		aliases.put("CabecalhoNota", "TGFCAB");

		query = new NativeSql(jdbc);
		query.setReuseStatements(true);
		query.appendSql(" SELECT TGFCAB.NUNOTA,TGFCAB.DTNEG ");

		// When the last negotiation is looked up per product, the item's unit value and quantity
		// are also selected, and the item table is joined.
		if(ultNegPorProd)
		{
			query.appendSql(", TGFITE.VLRUNIT");
			query.appendSql(", TGFITE.QTDNEG");
		}

		query.appendSql(" FROM TGFCAB ");
		if(ultNegPorProd)
		{
			query.appendSql(" TGFCAB,TGFITE TGFITE ");
			aliases.put("ItemNota", "TGFITE");
		}

		String criterioCabecalhoNota = addFiltroCriterio(filtroUltNeg, query, "CabecalhoNota", aliases);
		query.appendSql(" WHERE TGFCAB.CODPARC = :CODPARC ");

		// The criterion may come back as the literal text "null", which is treated the same as no
		// criterion.
		if (criterioCabecalhoNota != null && !"null".equals(criterioCabecalhoNota)) {
			query.appendSql(" AND ( " + criterioCabecalhoNota + " ) ");
		}

		if(ultNegPorProd)
		{
			query.appendSql("  AND TGFCAB.NUNOTA = TGFITE.NUNOTA ");
			query.appendSql(" AND TGFITE.CODPROD = :CODPROD ");
			query.appendSql(" AND TGFITE.CONTROLE = :CONTROLE ");
		}

		// Only confirmed notes that have at least one item are considered.
		query.appendSql(" AND EXISTS (SELECT 1 FROM TGFITE ITE2 WHERE TGFCAB.NUNOTA = ITE2.NUNOTA) ");
		query.appendSql(" AND TGFCAB.STATUSNOTA = 'L' ");
		// Newest first, and the note number breaks ties between notes from the same day, so the
		// first row is the latest note.
		query.appendSql(" ORDER BY TGFCAB.DTNEG DESC, TGFCAB.NUNOTA DESC ");

		if(JapeSession.hasCurrentSession()) 
		{
			JapeSession.putProperty(chave, query);
		}

		return query;
	}

    private Pair addFiltroPadraoHistoricoConsumo(ParametrosHistoricoConsumo paramHistCons) throws Exception
    {
    	Pair filtroPadraoHistoricoConsumo = null;
    	
    	NativeSql sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		
		Map<String, String> aliases = new HashMap<String, String>();
		aliases.put("CabecalhoNota", "TGFCAB");
		aliases.put("ItemNota", "TGFITE");

		// addFiltroCriterio writes the extra FROM tables into the buffer. That text is captured as
		// the FROM fragment before the buffer is cleared to build the WHERE fragment.
		String criterioItemNota = addFiltroCriterio(paramHistCons.filtroHistCons, sql, "ItemNota", aliases);
		String from = sql.getSqlBuf().toString();
		
		sql.getSqlBuf().setLength(0);
		// The WHERE fragment starts with AND because it is appended after the fixed conditions of
		// the queries that use it.
		sql.appendSql("      AND TGFCAB.STATUSNOTA = 'L' ");
  	
		if(criterioItemNota != null)
		{
			sql.appendSql(" AND ( " + criterioItemNota + " ) ");
		}
		
		if(MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca"))
		{
			sql.appendSql(" AND (TGFITE.USOPROD <> 'D' AND TGFITE.ATUALESTOQUE <> 0) ");
		}

		// An explicit date range takes precedence. Otherwise a positive number of retroaction days
		// adds a :DTNEG lower bound; with zero days there is no date restriction.
		if(paramHistCons.dtIni != null && paramHistCons.dtFim != null)
		{
			sql.appendSql(" AND TGFCAB.DTNEG >= :DTINI ");
			sql.appendSql(" AND TGFCAB.DTNEG <= :DTFIM ");
		}
		else if (paramHistCons.qtdeDiasRetroacao > 0)
		{
			sql.appendSql(" AND TGFCAB.DTNEG >= :DTNEG ");
		}
				
		String where = sql.getSqlBuf().toString();	
    
    	// The first element of the pair is the FROM fragment and the second is the WHERE fragment.
    	filtroPadraoHistoricoConsumo = new Pair(from, where);
		NativeSql.releaseResources(sql);
		
		return filtroPadraoHistoricoConsumo;
	}
	
	private String getPrecoAtual(ResultSet rs, Map<String, Object> configuracao, BigDecimal parceiroUsuarioLogado, BigDecimal nuNota) throws Exception
	{
		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		BigDecimal codTab = null;
		BigDecimal precoTab = null;
		String valor = null;
		BigDecimal codProd = rs.getBigDecimal("CODPROD");
		
		// Table-type code 4 means price per partner. That price is used only when the logged-in
		// user has a partner.
		int tipoTabela = ((BigDecimal) configuracao.get("paramTipTabPreco")).intValue();
		boolean usaPrecoPorParceiro = tipoTabela == 4;
		BigDecimal nuTabCtx = (BigDecimal) configuracao.get("nuTab");
		
		boolean buscaPrecoB2B = usaPrecoPorParceiro && parceiroUsuarioLogado != null;

		if (buscaPrecoB2B)
		{
			codTab = ComercialUtils.getCodTabelaPreco(null, parceiroUsuarioLogado,
					null, null, null, hoje, tipoTabela);
		} 
		else if (!BigDecimalUtil.isEmpty(nuTabCtx))
		{
			codTab = getCodTab(nuTabCtx);
		}
		else
		{
			// With neither a partner nor a table in the context, code 0 selects the zero-table
			// price.
			codTab = BigDecimal.ZERO;
		}
		
		if (codTab.intValue() == 0)
		{
 		    precoTab = ComercialUtils.obtemPrecoTabelaZero(codProd, null,
				    hoje, null).getValorVenda();
		}
		else
		{
			precoTab = calculaPreco(codTab, codProd);
		}
		
		// When no price is found, null is returned, and the caller writes an empty PRECOUSADO.
		if (precoTab == null) 
		{
			return valor;
		}
			
		// DECVLR is the product's number of price decimals. When it is null, the price keeps its
		// own scale.
		BigDecimal decVlr = rs.getBigDecimal("DECVLR");
		
		if (decVlr != null) 
		{
			precoTab = BigDecimalUtil.getRounded(precoTab, decVlr.intValue());
		}
		
		valor = precoTab.toString();
		
		return valor;
	}
}
