package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.utils.CheckoutUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Session bean behind the checkout screens. It looks up products by barcode, builds the grid of
 * stock controls for a product, describes a control string, and reads or closes the current user's
 * open cash register.
 */
@SuppressWarnings("serial")
public class CheckoutProdutoSPBean implements SessionBean {

	public void obterInfoControleGradeProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    NativeSql sql = null;
	    ResultSet rs = null;
	    BigDecimal codEmp = BigDecimal.ZERO;
	
	    try
	    {
	    	hnd = JapeSession.open();
	    	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        // A failure to open the JDBC session is only printed, and the query below still runs
	        // on this wrapper.
	        try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	        Element params   = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	        
	        String codBarra = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(params, "CODBARRA"));
	        
	        // With the parameter off, the company sent in the request is ignored and CODEMP is
	        // bound as zero.
	        if(!MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra")) {
	        	codEmp = BigDecimal.ZERO;
	        } else {
	        	codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
	        }
	        
	        sql = new NativeSql(jdbc, CheckoutProdutoSPBean.class,
	                "CheckoutProdutoSPBean_getInfoControleGradeProduto.sql");
	        sql.setNamedParameter("CODBARRA", codBarra);
	        sql.setNamedParameter("CODEMP", codEmp);
	
	        rs = sql.executeQuery();
	
	        Element item = new Element("PRODUTO");
	        
	        // Only the first matching row is used. With no match, an empty PRODUTO element is
	        // still returned.
	        if (rs.next()) {
	            XMLUtils.addContentElement(item, "TIPCONTEST", rs.getString("TIPCONTEST"));
	            XMLUtils.addContentElement(item, "IDGRADE", rs.getBigDecimal("IDGRADE"));
	            XMLUtils.addContentElement(item, "CODPROD", rs.getBigDecimal("CODPROD"));
			}
	
			ctx.getBodyElement().addContent(item);		
	    } catch (Exception e) {
	          MGEModelException.throwMe(e);
	    } finally {
	        // The Jape session, the query and then the JDBC session are released in this order,
	        // even after a failure.
	        JapeSession.close(hnd);
	        NativeSql.releaseResources(sql);
	        JdbcWrapper.closeSession(jdbc);
	    }
	}

	public void getAtributosVariacoesByIdGrade(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal idGrade = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "IDGRADE");
			BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPROD");
			if (idGrade == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00742", new IllegalArgumentException("IDGRADE não informado!"));
			if (codProd == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00741", new IllegalArgumentException("CODPROD não informado!"));
			{
				NativeSql sqlAtributosVariacoes = null;
				ResultSet rsetAtributosVariacoes = null;
				sqlAtributosVariacoes = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaAtributosVariacoesByIdGrade.sql");
				sqlAtributosVariacoes.setNamedParameter("IDGRADE", idGrade);
		    	rsetAtributosVariacoes = sqlAtributosVariacoes.executeQuery();
				{
					Element atributoGrade  = new Element("atributoGrade");
					Element atributoLinha  = new Element("atributoLinha");
					Element atributoColuna = new Element("atributoColuna");
					// Both lists share the element name "variacoes". Each is told apart only by
					// its parent, line or column.
					Element variacoesLinha  = new Element("variacoes");
					Element variacoesColuna = new Element("variacoes");
					{
						while (rsetAtributosVariacoes.next()) {
							// Any TIPO other than "L" is treated as a column variation.
							if (rsetAtributosVariacoes.getString("TIPO").equals("L"))
								variacoesLinha.addContent(preencherVariacoesAtributo(atributoLinha, rsetAtributosVariacoes));
							else
								variacoesColuna.addContent(preencherVariacoesAtributo(atributoColuna, rsetAtributosVariacoes));
						}
						atributoLinha.addContent(variacoesLinha);
						atributoColuna.addContent(variacoesColuna);
					}
					atributoGrade.addContent(atributoLinha);
					atributoGrade.addContent(atributoColuna);
					NativeSql sqlControleEstoque = null;
					ResultSet rsetControleEstoque = null;
					sqlControleEstoque = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaControleEstoqueByCodprod.sql");
					sqlControleEstoque.setNamedParameter("CODPROD", codProd);
					rsetControleEstoque = sqlControleEstoque.executeQuery();
					{
						Map<String, String> estoquePorControleProd = new HashMap<>();
						while (rsetControleEstoque.next()) {
							// If CONTROLE repeats, the last row's stock wins.
							estoquePorControleProd.put(rsetControleEstoque.getString("CONTROLE"), rsetControleEstoque.getString("ESTOQUE"));
						}
						Element controlesEstoque  = new Element("controlesEstoque");
						{
							String abreviaturaLinha  = atributoLinha.getAttributeValue("abreviatura");
							String abreviaturaColuna = atributoColuna.getAttributeValue("abreviatura");
							// Controle format: "ATB_LINHA:VAR_LINHA/ATB_COLUNA:VAR_COLUNA"
							for (Element variacaoLinha : variacoesLinha.getChildren()) {
								// Keys must match the CONTROLE column text exactly. For example,
								// line "COR:AZ" and column "TAM:P" give "COR:AZ/TAM:P".
								String inicioControleString = abreviaturaLinha + ":" + variacaoLinha.getAttributeValue("abreviatura") + "/";
								// This yields one element per line x column pair, so 2 line and 3
								// column variations give 6. If either axis is empty,
								// controlesEstoque stays empty.
								for (Element variacaoColuna : variacoesColuna.getChildren()) {
									String finalControleString = inicioControleString + abreviaturaColuna + ":" + variacaoColuna.getAttributeValue("abreviatura");
									Element controleEstoque = new Element("controleEstoque");
									controleEstoque.setAttribute(new Attribute("controle", finalControleString));
									if (estoquePorControleProd.containsKey(finalControleString))
										controleEstoque.setAttribute(new Attribute("estoque", estoquePorControleProd.get(finalControleString)));
									else
										controleEstoque.setAttribute(new Attribute("estoque", "null"));
									controlesEstoque.addContent(controleEstoque);
								}
							}
						}
						ctx.getBodyElement().addContent(atributoGrade);
						ctx.getBodyElement().addContent(controlesEstoque);
					}
				}
			}
    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	private Element preencherVariacoesAtributo(Element atributo, ResultSet rs) throws SQLException {
		// An axis takes its attribute abbreviation and name from its first row only. Later rows
		// only add variations.
		if (atributo.getAttribute("abreviatura") == null && atributo.getAttribute("nome") == null) {
			atributo.setAttribute(new Attribute("abreviatura", rs.getString("ABVATB")));
			atributo.setAttribute(new Attribute("nome", rs.getString("NOMEATB")));
		}
		Element variacao = new Element("variacao");
		variacao.setAttribute(new Attribute("abreviatura", rs.getString("ABVVAR")));
		variacao.setAttribute(new Attribute("nome", rs.getString("NOMVAR")));
		return variacao;
	}

	public void getDescricoesControle(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codprod = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPROD");
			String controle = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody().getChild("params"), "CONTROLE");
			if (codprod == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00744", new IllegalArgumentException("CODPROD não informado!"));
			if (StringUtils.getEmptyAsNull(controle.trim()) == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00743", new IllegalArgumentException("CONTROLE não informado!"));
			{
				Element descricaoControleElement = new Element("descricaoControle");
				{
					// Each "/" part must hold "ATB:VAR". A part without ":" makes index 1 throw.
					String[] combinacoes = controle.split("/");
					for (String combinacao : combinacoes) {
						String[] atributoVariacao = combinacao.split(":"); 
						NativeSql sqlDescricoesControle = null;
						ResultSet rsetDescricoesControle = null;
						sqlDescricoesControle = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_buscaDescricoesControle.sql");
						sqlDescricoesControle.setNamedParameter("CODPROD", codprod);
						sqlDescricoesControle.setNamedParameter("ABVATB", atributoVariacao[0]);
						sqlDescricoesControle.setNamedParameter("ABVVAR", atributoVariacao[1]);
						rsetDescricoesControle = sqlDescricoesControle.executeQuery();
						{
							// The result of next() is not checked. If no row matches, the
							// getString calls below fail.
							rsetDescricoesControle.next();
							Element combinacaoElement;
							// The first part becomes primeiraCombinacao and every later part
							// becomes segundaCombinacao. The sequencia element is added after this
							// loop, so it never affects the count.
							if (descricaoControleElement.getChildren().size() == 0)
								combinacaoElement = new Element("primeiraCombinacao");
							else
								combinacaoElement = new Element("segundaCombinacao");
							combinacaoElement.setAttribute(new Attribute("atributo",  rsetDescricoesControle.getString("NOMEATB")));
							combinacaoElement.setAttribute(new Attribute("variacao",  rsetDescricoesControle.getString("NOMVAR")));
							descricaoControleElement.addContent(combinacaoElement);
						}
					}
				}
				if(ctx.getRequestBody().getChild("params").getChild("SEQUENCIA") != null) {
					descricaoControleElement.addContent(new Element("sequencia").addContent(XMLUtils.getContentChildAsString(ctx.getRequestBody().getChild("params"), "SEQUENCIA")));
				}  
				ctx.getBodyElement().addContent(descricaoControleElement);
			}
    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	public void getDadosFechamentoCaixa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql queSubTipos = null;
		NativeSql queDadosCaixa = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Everything below is read from the open cash register of the logged-in user.
			DynamicVO caixaVO = CheckoutUtils.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			
			Element tiposElem     = new Element("tipos");
			Element dadosCaixaElem = new Element("dadosCaixa");
			
			// A new formatter is created on each call, because SimpleDateFormat is not
			// thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			queDadosCaixa = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosFechamentoCaixa.sql");
			queDadosCaixa.setNamedParameter("NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));
			ResultSet rs = null;
			try {
				rs = queDadosCaixa.executeQuery();
				// Each row appends its own set of elements. The query is expected to return one
				// row per NUCAIXA.
				while (rs.next()) {
					XMLUtils.addContentElement(dadosCaixaElem, "DTABERTURA", sdf.format(rs.getTimestamp("DTABERTURA")));
					XMLUtils.addContentElement(dadosCaixaElem, "NUCAIXA", rs.getBigDecimal("NUCAIXA"));
					XMLUtils.addContentElement(dadosCaixaElem, "NOMEUSU", rs.getString("NOMEUSU"));
					XMLUtils.addContentElement(dadosCaixaElem, "SALDOINICIAL", rs.getBigDecimal("SALDOINICIAL"));
					if (rs.getTimestamp("DTFECHAMENTO") != null)
						XMLUtils.addContentElement(dadosCaixaElem, "DTFECHAMENTO", sdf.format(rs.getTimestamp("DTFECHAMENTO")));	
					else XMLUtils.addContentElement(dadosCaixaElem, "DTFECHAMENTO", "");
					// The user is flagged as manager only when CONTACESSO contains both "F" and
					// "Y".
					if (rs.getString("CONTACESSO") != null && rs.getString("CONTACESSO").contains("F") && rs.getString("CONTACESSO").contains("Y"))
						XMLUtils.addContentElement(dadosCaixaElem, "ISGERENTE", "Y");	
					else XMLUtils.addContentElement(dadosCaixaElem, "ISGERENTE", "N");
				}
			
				queDadosCaixa = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getSaldoSuprimentoSangria.sql");
				queDadosCaixa.setNamedParameter("NUCAIXA", caixaVO.asBigDecimal("NUCAIXA"));

				rs = queDadosCaixa.executeQuery();
				while (rs.next()) {
					// RECDESP equal to 1 is a supply (suprimento). Any other value is reported as
					// a withdrawal (sangria).
					if (rs.getBigDecimal("RECDESP").compareTo(BigDecimal.ONE) == 0)
						XMLUtils.addContentElement(dadosCaixaElem, "VALORSUPRIMENTO", rs.getBigDecimal("SALDO"));	
					else XMLUtils.addContentElement(dadosCaixaElem, "VALORSANGRIA", rs.getBigDecimal("SALDO"));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
			
			ctx.getBodyElement().addContent(dadosCaixaElem);
			
			queSubTipos = new NativeSql(jdbc);
			// Multiplying by RECDESP gives a signed total. nullValue turns sub-types with no
			// settled titles into 0 instead of null.
			queSubTipos.appendSql(" SELECT  OPC.VALOR, OPC.OPCAO , nullValue(SUM(VLRDESDOB * RECDESP),0) AS CALCULADO ");
			queSubTipos.appendSql(" FROM TDDCAM CAM  ");
			queSubTipos.appendSql(" INNER JOIN TDDOPC OPC  ON CAM.NUCAMPO = OPC.NUCAMPO  ");
			queSubTipos.appendSql(" LEFT JOIN TGFTIT TIT  ON TIT.SUBTIPOVENDA = OPC.VALOR "); 
			// The settlement, account and date filters sit in the join, not in WHERE. This keeps
			// every sub-type option in the result even when nothing matches.
			queSubTipos.appendSql(" LEFT JOIN TGFFIN FIN  ON FIN.CODTIPTIT = TIT.CODTIPTIT  AND  FIN.DHBAIXA IS NOT NULL ");
			// The opening date is bound as a "yyyy-MM-dd" string, so each database needs its own
			// conversion.
			if(jdbc.isOracle()) {
				queSubTipos.appendSql(" AND FIN.CODCTABCOINT = :CODCTABCOINT AND FIN.DTNEG >= TO_DATE(:DTABERTURA, 'YYYY-MM-DD') ");
			} else {
				queSubTipos.appendSql(" AND FIN.CODCTABCOINT = :CODCTABCOINT AND FIN.DTNEG >= CONVERT(datetime, :DTABERTURA, 102) ");
			}
			queSubTipos.appendSql(" WHERE  CAM.NOMETAB = 'TGFTIT' AND CAM.NOMECAMPO = 'SUBTIPOVENDA' ");
			queSubTipos.appendSql(" GROUP BY OPC.VALOR,  OPC.OPCAO ");
			// The numeric cast orders "10" after "9". It requires every option VALOR of this field
			// to be an integer.
			queSubTipos.appendSql(" ORDER BY CAST(OPC.VALOR AS INT), OPC.OPCAO ASC ");
			queSubTipos.setNamedParameter("CODCTABCOINT", caixaVO.asBigDecimal("CODCTABCOINT"));
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// Time is cleared so that every negotiation from the opening day onward is counted,
			// not just those after the opening hour.
			queSubTipos.setNamedParameter("DTABERTURA", dateFormat.format(TimeUtils.clearTime(caixaVO.asTimestamp("DTABERTURA"))));
			
			
			try {
				rs = queSubTipos.executeQuery();
				while (rs.next()) {
					Element subTipoElem = new Element("subTipo");
					XMLUtils.addAttributeElement(subTipoElem, "VALOR", rs.getBigDecimal("VALOR"));
					XMLUtils.addAttributeElement(subTipoElem, "OPCAO", rs.getString("OPCAO"));
					XMLUtils.addAttributeElement(subTipoElem, "CALCULADO", rs.getBigDecimal("CALCULADO"));
					tiposElem.addContent(subTipoElem);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
			ctx.getBodyElement().addContent(tiposElem);

    	 } catch(Exception e) {
             MGEModelException.throwMe(e);
         } finally {
        	 NativeSql.releaseResources(queSubTipos);
        	 NativeSql.releaseResources(queDadosCaixa);
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
	}

	public void fechamentoDeCaixaPdvWeb(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		Element dadosCupomElem = new Element("cupom");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			CACHelper.setupContext(ctx);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP");
			// A missing or non-positive CODEMP falls back to the user's company. If that is also
			// not positive, the close is refused.
			if (codEmp.compareTo(BigDecimal.ZERO) <= 0) codEmp = CheckoutUtils.getEmpresaUsuario();
			if (codEmp.compareTo(BigDecimal.ZERO) <= 0) throw(MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00745", new MGEModelException("Defina uma empresa no cabeçalho da nota ou no cadastro de usuário para continuar!"));

			DynamicVO empVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

			DynamicVO caixaVO = CheckoutUtils.getCaixaAberto(AuthenticationInfo.getCurrent().getUserID());
			// The closing timestamp is written to the register before the receipt is built. A
			// failure after this point is handled by throwsMGEExceptionRollingBack.
			caixaVO.setProperty("DTFECHAMENTO", new Timestamp(System.currentTimeMillis()));
			PersistentLocalEntity entityCaixa = dwfFacade.findEntityByPrimaryKey("ControleCaixa", new Object[]{caixaVO.getProperty("NUCAIXA")});
			entityCaixa.setValueObject((EntityVO) caixaVO);
			
			if (params == null) throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00746", new Exception("Parâmetros do fechamento de caixa não encontrados"));
			
			// The receipt is built from the same VO that now carries DTFECHAMENTO.
			String comprovante = CheckoutUtils.buildComprovanteFechamento(empVO, params, caixaVO);

			XMLUtils.addContentElement(dadosCupomElem, "COMPROVANTE", comprovante);
			ctx.getBodyElement().addContent(dadosCupomElem);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
