package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeMap;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

	/**
	 * Describes one entity filter for the central certification criterion: the entity name, the
	 * SQL alias whose column is filtered, and that foreign key column.
	 */
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;

		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}

		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getCampoFK() {
			return campoFK;
		}

		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}

	private class ColunaIndicador implements Comparable<ColunaIndicador> {
		static final String TIPO_DATA = "DT";
		static final String TIPO_DECIMAL = "DE";
		static final String TIPO_MOEDA = "M";
		static final String TIPO_INTEIRO = "I";
		static final String TIPO_SISTEMA = "SI";
		static final String TIPO_TEXTO = "T";
		static final String TIPO_PLANILHA = "P";
		BigDecimal indice;
		String descricao;
		String tipo;
		BigDecimal indiceSql;

		@Override
		public int compareTo(ColunaIndicador outra) {
			// colunas sem indice ficam no final
			if (indice != null) {
				if (outra.indice != null) {
					return indice.compareTo(outra.indice);
				}
				return -1;
			}
			return 1;
		}
	}

	private class Indicador {
		Element detalhes;
		String consulta;
		String descricao;
		String identificador;
		String mostrarDhBaixa;
		String mostrarFinanceiros;
		String possuiConfigDetalhada;
		String tipo;
		TreeMap<BigDecimal, ColunaIndicador> colunas;
	}

	private Element buildDataIndicadorPercPontualidade(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		// Returns null when no partner is given. Callers must handle that case separately from an
		// empty result.
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			// Clears any row limit left on the shared wrapper by an earlier query; 0 means no
			// limit in JDBC. The title-count branch below may set it again.
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			// With no detalhes the default is 1, so only a single title is considered.
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				// The window runs from the first day of the month qtdConsiderar months back to the
				// last day of the current month. For example, on 15 May with 3 the window is 1 Feb
				// to 31 May.
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				// In title-count mode the quantity becomes a row cap on the query rather than a
				// date filter.
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
		
			ResultSet rs = executeQueryDebitosPagosFinanceiros(codUsuLogado, codParc, codParcMatriz, dtInicial, dtFinal, jdbcWrapper);
			
			int qtdTotalTitulos = 0;
			int qtdTitulosPontuais = 0;
			int qtdTitulosAtrasados = 0;
			BigDecimal vlrTotalTitulosPontuais = BigDecimal.ZERO;
			BigDecimal vlrTotalTitulosAtrasados = BigDecimal.ZERO;
			Element financeirosPontuais = new Element("financeirosPontuais");
			Element financeirosAtrasados = new Element("financeirosAtrasados");
			while (rs.next()) {
				Timestamp dtVenc = rs.getTimestamp("DTVENC");
				Timestamp dhBaixa = rs.getTimestamp("DHBAIXA");
				BigDecimal vrlDesdob = rs.getBigDecimal("VLRDESDOB");
				int atrasoEmDias = 0;
				// A payment on or before the due date keeps the delay at 0 days.
				if (dhBaixa.after(dtVenc)) {
					atrasoEmDias = TimeUtils.getDifference(dtVenc, dhBaixa);
				} 
				Element financeiro = new Element("financeiro");
				financeiro.setAttribute("nuFin", rs.getBigDecimal("NUFIN").toString());
				// A title counts as late only when its delay is strictly greater than the
				// partner's tolerance, so a delay equal to the tolerance still counts as on time.
				// The tolerance is read again for every row.
				if (getDiasTolerantesInadimplencia(codParc) < atrasoEmDias) {
					qtdTitulosAtrasados++;
					vlrTotalTitulosAtrasados = vlrTotalTitulosAtrasados.add(vrlDesdob);
					financeirosAtrasados.addContent(financeiro);
				} else {
					qtdTitulosPontuais++;
					vlrTotalTitulosPontuais = vlrTotalTitulosPontuais.add(vrlDesdob);
					financeirosPontuais.addContent(financeiro);
				}
				qtdTotalTitulos++;
			}
			
			XMLUtils.addContentElement(dados, "QTDTITULOSPONTUAIS", String.valueOf(qtdTitulosPontuais));
			XMLUtils.addContentElement(dados, "QTDTITULOSATRASADOS", String.valueOf(qtdTitulosAtrasados));
			XMLUtils.addContentElement(dados, "VLRTOTALTITULOSPONTUAIS", vlrTotalTitulosPontuais);
			XMLUtils.addContentElement(dados, "VLRTOTALTITULOSATRASADOS", vlrTotalTitulosAtrasados);
			linha.addContent(financeirosPontuais);
			linha.addContent(financeirosAtrasados);
			
			// With no titles the value stays an empty string, which also avoids dividing by zero.
			if (qtdTotalTitulos > 0) {
				// Multiplying by 100 before the division keeps the fraction. For example, 3 late
				// out of 8 gives 37.5 late, so punctuality is 62.5 and is shown as "62.5%" in
				// dfValor's format.
				double percInadimplencia = (double) (qtdTitulosAtrasados * 100) / qtdTotalTitulos;
				double percPontualidade = 100 - percInadimplencia;
				strValue = dfValor.format(percPontualidade)+"%";
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}

		return null;
	}
	
	private Element buildDataIndicadorPersonalizado(Indicador indicador, Collection<Object> params, JdbcWrapper jdbcWrapper, SimpleDateFormat dtFormat) throws Exception {
		// Spreadsheet indicators return many rows, capped by the parameter, or 500 when the
		// parameter is 0 or negative. Every other type reads only its first row.
		if (ColunaIndicador.TIPO_PLANILHA.equals(indicador.tipo)) {
			int maxRows = MGECoreParameter.getParameterAsInt("mge.limite.linhas.dashboard");
			if (maxRows > 0)
				jdbcWrapper.setMaxRows(maxRows);
			else
				jdbcWrapper.setMaxRows(500); //número padrão de linhas
		} else { //demais tipos: apenas uma linha
			jdbcWrapper.setMaxRows(1);
		}
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(indicador.consulta);
		int indice = 1;
		// Parameters are bound in iteration order, so params must follow the order of the ? marks
		// in the query.
		for (Object param : params) {
			pstm.setObject(indice++, param);
		}
		RowSet rowSet = RowSet.buildFromResultSet(pstm.executeQuery());
		
		Element data = new Element("dados");
		Iterator<RowSet.Row> ite = rowSet.iterator();
		while (ite.hasNext()) {
			RowSet.Row row = ite.next();
			Element linha = new Element("linha");
			
			// colunas is a TreeMap, so columns are emitted in ascending key order.
			for (ColunaIndicador colInd : indicador.colunas.values()) {
				Element coluna = new Element("COLUNA" + colInd.indice.intValue());
				// indiceSql, when set, picks the result column instead of the display position.
				// Both are 1-based, while row.getObject is 0-based, hence the minus one.
				indice = colInd.indiceSql != null ? colInd.indiceSql.intValue() : colInd.indice.intValue();
				Object valor = row.getObject(indice - 1);
				if (valor != null) {
					if (Date.class.isAssignableFrom(valor.getClass())) {
						valor = dtFormat.format(valor);
					}
					StringBuffer bufValor = new StringBuffer(valor.toString());
					for (int i=0; i<bufValor.length(); i++) {
						int c = bufValor.charAt(i);
						// Every character below 32 becomes a space, including tab and newline,
						// because control characters cannot be written into the XML content.
						if (c < 32) {
							bufValor.setCharAt(i, ' '); //char de controle não pode ser utilizado
						}
					}
					
					coluna.addContent(bufValor.toString());
				}
				linha.addContent(coluna);
			}
			
			data.addContent(linha);
		}
		
		return data;
	}
	
	private Element buildDataIndicadorTipoNegociacaoMaisUsada(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			// Resets the shared wrapper's row limit the same way as the punctuality indicator.
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					// Here the count setting is read from ULTIMASNOTAS, not ULTIMOSTITULOS.
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMASNOTAS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
			
			Collection<Object> params = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	COUNT(1),");
			sql.append(" 	CAB.CODTIPVENDA");
			sql.append(" FROM ");
			sql.append(" 	TGFCAB CAB");
			sql.append("   ,TGFPAR PAR");
			sql.append(" WHERE");
			sql.append(" 	CAB.CODPARC = PAR.CODPARC AND");
			// When a head-office partner is given, notes of every partner under it are counted,
			// not only codParc.
			if (codParcMatriz != null) {
				sql.append(" 	PAR.CODPARCMATRIZ = ? AND");
				params.add(codParcMatriz);
			} else {
				sql.append(" 	CAB.CODPARC = ? AND");
				params.add(codParc);
			}
			// The date filter applies only in month mode. In count mode the row cap set above
			// limits the result instead.
			if ((dtInicial != null) && (dtFinal != null)) {
				sql.append(" CAB.DTNEG >= ? AND");
				sql.append(" CAB.DTNEG <= ? AND");
				params.add(dtInicial);
				params.add(dtFinal);
			}
			sql.append(" 	CAB.STATUSNOTA = 'L'");
			// This token marks where adicionaCriterioCentralCertificacao places its criterion. It
			// receives both sql and params so that any values it adds follow those already
			// collected.
			sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
			sql.append(" GROUP BY CAB.CODTIPVENDA");
			// Sorting by count descending puts the most used payment type in the first row, which
			// is the only row read below.
			sql.append(" ORDER BY COUNT(1) DESC");
			
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "CAB", "CODCENCUS"));			
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			for (Object param : params) {
				pstm.setObject(indice++, param);
			}
			ResultSet rs =  pstm.executeQuery();
			if (rs.next()) {
				BigDecimal codTipVenda = rs.getBigDecimal(2);
				DynamicVO tipNegociacaoVO = null;

				Collection<DynamicVO> tipsNegociacoes = (Collection<DynamicVO>) EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
						new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{codTipVenda}));
				Iterator<DynamicVO> ite = tipsNegociacoes.iterator();
				// When no matching negotiation type is found, the value stays an empty string.
				if (ite.hasNext()) {
					tipNegociacaoVO = ite.next();
				}
				
				if (tipNegociacaoVO != null) {
					strValue = codTipVenda + " - " + tipNegociacaoVO.getProperty("DESCRTIPVENDA");
				}
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}
		
		return null;
	}
	
	private Element buildDataIndicadorTipoTituloMaisUsado(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, Element detalhes, JdbcWrapper jdbcWrapper) throws Exception {
		if (codParc != null) {
			Element dados = new Element("dados");
			Element linha = new Element("linha");
			Element coluna = new Element("COLUNA1");
			String strValue = "";
			
			Timestamp dtInicial  = null;
			Timestamp dtFinal 	 = null;
			// Resets the shared wrapper's row limit the same way as the punctuality indicator.
			jdbcWrapper.setMaxRows(0);
			boolean considerarUltimosMeses = false;
			BigDecimal qtdConsiderar = BigDecimalUtil.valueOf(1L);
			
			if (detalhes != null) {
				Element configConsiderar = XMLUtils.getRequiredChild(detalhes, "CONSIDERAR");
				
				considerarUltimosMeses = XMLUtils.getAttributeAsBoolean(configConsiderar, "ULTIMOSMESES");
				
				if (considerarUltimosMeses) {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSMESES"));
				} else {
					qtdConsiderar = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(configConsiderar, "ULTIMOSTITULOS"));
				}
			}
			
			if (considerarUltimosMeses) {
				Calendar calDtFinal = new GregorianCalendar();
				calDtFinal.setTimeInMillis(TimeUtils.getToday());
				calDtFinal.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
				Calendar calDtInicial = new GregorianCalendar();
				calDtInicial.setTimeInMillis(TimeUtils.getToday());
				calDtInicial.add(Calendar.MONTH, qtdConsiderar.intValue() * -1);
				calDtInicial.set(Calendar.DAY_OF_MONTH, calDtFinal.getActualMinimum(Calendar.DAY_OF_MONTH));
				
				dtInicial = new Timestamp(calDtInicial.getTimeInMillis());
				dtFinal = new Timestamp(calDtFinal.getTimeInMillis());
			} else {
				jdbcWrapper.setMaxRows(qtdConsiderar.intValue());
			}
			
			Collection<Object> params = new ArrayList();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" 	COUNT(1),");
			sql.append(" 	FIN.CODTIPTIT");
			sql.append(" FROM");
			sql.append(" 	TGFFIN FIN");
			sql.append("   ,TGFPAR PAR");
			sql.append(" WHERE");
			sql.append(" 	FIN.CODPARC = PAR.CODPARC AND");
			// As with the notes, a head-office partner widens the filter to all its branches.
			if (codParcMatriz != null) {
				sql.append(" 	PAR.CODPARCMATRIZ = ? AND");
				params.add(codParcMatriz);
			} else {
				sql.append(" 	FIN.CODPARC = ? AND");
				params.add(codParc);
			}
			sql.append(" 	FIN.PROVISAO = 'N'AND");
			if ((dtInicial != null) && (dtFinal != null)) {
				sql.append(" FIN.DTNEG >= ? AND");
				sql.append(" FIN.DTNEG <= ? AND");
				params.add(dtInicial);
				params.add(dtFinal);
			}
			sql.append(" 	FIN.RECDESP = 1");
			sql.append("${WHERE_CENTRAL_CERTIFICACAO}");
			sql.append(" GROUP BY FIN.CODTIPTIT");
			sql.append(" ORDER BY COUNT(1) DESC");
			
			// Each entry filters the given column of the FIN alias by the certification rules of
			// that entity.
			Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
			entidades.add(new CentralCertificacaoInfo("EMPRESA", "FIN", "CODEMP"));
			entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "FIN", "CODCENCUS"));
			entidades.add(new CentralCertificacaoInfo("NATUREZA", "FIN", "CODNAT"));
			entidades.add(new CentralCertificacaoInfo("PROJETO", "FIN", "CODPROJ"));
			entidades.add(new CentralCertificacaoInfo("CONTA BANCÁRIA", "FIN", "CODCTABCOINT"));
			entidades.add(new CentralCertificacaoInfo("PARCEIRO", "FIN", "CODPARC"));
			entidades.add(new CentralCertificacaoInfo("TOP", "FIN", "CODTIPOPER"));
			adicionaCriterioCentralCertificacao(codUsuLogado, entidades, params, sql);
			
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			int indice = 1;
			for (Object param : params) {
				pstm.setObject(indice++, param);
			}
			ResultSet rs =  pstm.executeQuery();
			// Only the top row, the most frequent title type, is used.
			if (rs.next()) {
				BigDecimal codTipTitulo = rs.getBigDecimal(2);
				DynamicVO tipTituloVO = null;
				
				// A title type that no longer exists leaves the value empty instead of failing the
				// whole indicator.
				try {
					tipTituloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTitulo});
				} catch (FinderException ignored) {}
				
				if (tipTituloVO != null) {
					strValue = codTipTitulo + " - " + tipTituloVO.getProperty("DESCRTIPTIT");
				}
			}
			coluna.addContent(strValue);
			linha.addContent(coluna);
			dados.addContent(linha);
			
			return dados;
		}
		
		return null;
	}
	
	private Element buildDataIndicadorTotalPagar(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		// Restricts the balance to entries with RECDESP = -1.
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP = -1 ");
	}
	
	private Element buildDataIndicadorTotalReceber(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		// Restricts the balance to entries with RECDESP = 1.
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP = 1 ");
	}
	
	private Element buildDataIndicadorSaldo(BigDecimal codUsuLogado, BigDecimal codParc, BigDecimal codParcMatriz, JdbcWrapper jdbcWrapper, DecimalFormat dfValor) throws Exception {
		// Includes every entry with a nonzero RECDESP, covering both signs.
		return buildDataIndicadorSaldo(codUsuLogado, codParc, codParcMatriz, jdbcWrapper, dfValor, " FIN.RECDESP <> 0 ");
	}

}
