package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean
{

	private class Preco
	{
		BigDecimal id;
		BigDecimal multiplicador;
		BigDecimal tabEspecifica;
		String descrTabEspecifica;
		String descricao;
		BigDecimal codTabPreco;
		boolean mostrarPromo;
	}

	private static class CampoAdicionalPreco
	{
		private String description;
		private String fieldName;
		private String fieldType; // S, I, F, D (String, Integer, Float, Date)

		public CampoAdicionalPreco(String description)
		{
			this.description = description;
		}
	}

	private static class LocalPromocao
	{
		private BigDecimal codLocal;
		private String descrLocal;

		public LocalPromocao(BigDecimal codLocal, String descrLocal)
		{
			this.codLocal = codLocal;
			this.descrLocal = descrLocal;
		}

		public String getCodLocalAsString()
		{
			return codLocal != null ? codLocal.toString() : "";
		}

		public String getDescrLocal()
		{
			return descrLocal != null ? descrLocal : "";
		}
	}

	private LocalPromocao getLocalPromocao(BigDecimal codLocal) throws Exception
	{
		// The key includes the class name and the location code, so each location gets its own
		// cached entry. The entry lives only as long as the current JapeSession.
		String cacheKey = getClass().getName() + "getLocalPromocao_cache@" + codLocal;

		// A cached null counts as a miss, so an unknown location is queried again on each call
		// instead of being served from the cache.
		if (JapeSession.hasCurrentSession() && JapeSession.getProperty(cacheKey) != null)
		{
			return (LocalPromocao) JapeSession.getProperty(cacheKey);
		}
		LocalPromocao localPromocao = null;
		JdbcWrapper jdbc = null;
		NativeSql queLocal = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queLocal = new NativeSql(jdbc);
			queLocal.appendSql("SELECT DESCRLOCAL FROM TGFLOC WHERE CODLOCAL = ?");
			queLocal.addParameter(codLocal);
			ResultSet rs = null;
			try
			{
				rs = queLocal.executeQuery();
				if (rs.next())
					localPromocao = new LocalPromocao(codLocal, rs.getString("DESCRLOCAL"));
			}
			finally
			{
				JdbcUtils.closeResultSet(rs);
			}
		}
		finally
		{
			NativeSql.releaseResources(queLocal);
			JdbcWrapper.closeSession(jdbc);
		}
		// Without an open session nothing is cached and every call hits TGFLOC. The result may be
		// null when no row matches.
		if (JapeSession.hasCurrentSession())
		{
			JapeSession.putProperty(cacheKey, localPromocao);
		}

		return localPromocao;
	}

	private BigDecimal aplicarCotacaoMoeda(BigDecimal codMoeda, BigDecimal preco, DynamicVO notaVO,
			Map<String, BigDecimal> cache) throws Exception
	{
		// A null, zero or negative currency code leaves the price unchanged.
		if (codMoeda != null && codMoeda.intValue() > 0)
		{
			// Without a note the rate is taken for today with the time cleared. Otherwise it uses
			// the note's negotiation date.
			Timestamp data = notaVO == null ? TimeUtils.clearTime(TimeUtils.getNow()) : notaVO
					.asTimestamp("DTNEG");
			BigDecimal cotacaoMoeda = null;
			// The caller's map holds one exchange rate per currency code for the whole request. A
			// rate of zero is cached as well and then leaves the price as it is.
			if (cache.containsKey("cotacaoMoeda_" + codMoeda))
			{
				cotacaoMoeda = cache.get("cotacaoMoeda_" + codMoeda);
			}
			else
			{
				cotacaoMoeda = ComercialUtils.getCotacaoMoeda(codMoeda, data);
				cache.put("cotacaoMoeda_" + codMoeda, cotacaoMoeda);
			}
			// A zero rate is treated as having no exchange rate, not as a price of zero.
			if (cotacaoMoeda.doubleValue() != 0)
			{
				preco = preco.multiply(cotacaoMoeda);
			}
		}
		return preco;
	}

	private Object getValorCampoAdicionalPreco(CampoAdicionalPreco campoAdicionalPreco, ResultSet rset)
			throws Exception
	{
		Object valor = null;
		if ("F".equals(campoAdicionalPreco.fieldType))
		{
			valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(campoAdicionalPreco.description));
		}
		else if ("D".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getTimestamp(campoAdicionalPreco.description);
		}
		else if ("S".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getString(campoAdicionalPreco.description);
		}
		else if ("I".equals(campoAdicionalPreco.fieldType))
		{
			valor = rset.getBigDecimal(campoAdicionalPreco.description);
		}
		return valor;
	}

	private Element processaMetadadosCamposAdicionaisPreco(ResultSet rset,
			Collection<CampoAdicionalPreco> camposAdicionaisPreco) throws SQLException, ClassNotFoundException, Exception
	{
		ResultSetMetaData rsetMetadata = rset.getMetaData();

		// Result set columns are numbered from 1. Each column becomes ADD_PRECO_<i>, so field
		// names follow the column order of the SQL.
		for (int i = 1; i <= rsetMetadata.getColumnCount(); i++)
		{
			String fieldName = rsetMetadata.getColumnName(i);
			Class<?> fieldClass = Class.forName(rsetMetadata.getColumnClassName(i));

			CampoAdicionalPreco campoAdicionalPreco = new CampoAdicionalPreco(fieldName);

			campoAdicionalPreco.fieldName = "ADD_PRECO_" + i;
			// Whole numbers need scale 0. A BigDecimal column with scale 2 falls through to "F"
			// because it is still a Number.
			if ((BigDecimal.class.isAssignableFrom(fieldClass) || Integer.class.isAssignableFrom(fieldClass))
					&& rsetMetadata.getScale(i) == 0)
			{
				campoAdicionalPreco.fieldType = "I";
			}
			else if (Number.class.isAssignableFrom(fieldClass))
			{
				campoAdicionalPreco.fieldType = "F";
			}
			else if (Date.class.isAssignableFrom(fieldClass))
			{
				campoAdicionalPreco.fieldType = "D";
			}
			else if (String.class == fieldClass)
			{
				campoAdicionalPreco.fieldType = "S";
			}
			else
			{
				// Any column type other than number, date or string aborts the whole metadata step
				// with COM_E00178.
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"COM_E00178",
								new Exception("O tipo do campo \"" + fieldName
										+ "\" declarado na consulta SQL dos detalhes adicionais de preço não é suportado pelo sistema."));
			}
			camposAdicionaisPreco.add(campoAdicionalPreco);
		}

		// A query with no columns yields null rather than an empty element.
		if (!camposAdicionaisPreco.isEmpty())
		{
			Element camposAdicionais = new Element("metadadosCamposAdicionaisPreco");
			for (CampoAdicionalPreco campoAdicionalPreco : camposAdicionaisPreco)
			{
				Element campoAdicional = new Element("campoAdicional");
				XMLUtils.addAttributeElement(campoAdicional, "description", campoAdicionalPreco.description);
				XMLUtils.addAttributeElement(campoAdicional, "fieldName", campoAdicionalPreco.fieldName);
				XMLUtils.addAttributeElement(campoAdicional, "fieldType", campoAdicionalPreco.fieldType);
				camposAdicionais.addContent(campoAdicional);
			}
			return camposAdicionais;
		}
		return null;
	}

	private BigDecimal aplicarDescontoExtra(BigDecimal percDesc, BigDecimal valorPreco)
	{
		if (percDesc != null)
		{
			// percDesc is a percentage, for example 15 gives a multiplier of 0.85, so 200 becomes
			// 170. Plain divide by 100 is exact for any finite decimal input.
			BigDecimal multDesc = BigDecimal.ONE.subtract(percDesc.divide(BigDecimalUtil.CEM_VALUE));
			valorPreco = valorPreco.multiply(multDesc);
		}

		return valorPreco;
	}

	private double getVlrPromocao(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje,
			ComercialUtils.DescontoPromocao descPromo) throws Exception
	{

		double vlrPromo = 0;
		// se o desconto tiver preenchido calcula o desconto do preço
		if (((descPromo.getValor() != null) && (descPromo.getValor().doubleValue() != 0))
				|| ((descPromo.getValorVenda() != null) && (descPromo.getValorVenda().doubleValue() != 0)))
		{
			if (descPromo.isDescontoPorQuantidade())
			{
				// For quantity discounts the value type returns the discount value itself, not
				// price minus value.
				if (descPromo.getTipo() == 0)
				{ // Valor
					vlrPromo = BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				}
				else
				{ // Percentual
					// Percentage type: for price 50 and value 10, the promotional price is 50 * 90
					// / 100 = 45.
					vlrPromo = (valorPreco.doubleValue() * (100 - BigDecimalUtil.getValueOrZero(
							descPromo.getValor()).doubleValue())) / 100;
				}
			}
			else
			{
				if (descPromo.getTipo() == 0)
				{ // Valor
					// Value type subtracts a fixed amount from the price: 50 - 8 gives 42.
					vlrPromo = valorPreco.doubleValue()
							- BigDecimalUtil.getValueOrZero(descPromo.getValor()).doubleValue();
				}
				else if (descPromo.getTipo() == 2)
				{ // Valor de Venda
					vlrPromo = descPromo.getValorVenda().doubleValue();
				}
				else
				{ // Percentual
					vlrPromo = (valorPreco.doubleValue() * (100 - BigDecimalUtil.getValueOrZero(
							descPromo.getValor()).doubleValue())) / 100;
				}
			}
		}
		return vlrPromo;
	}

	private BigDecimal getVlrDescPromocional(BigDecimal valorPreco, BigDecimal codProd, Timestamp hoje,
			ComercialUtils.DescontoPromocao descPromo) throws Exception
	{

		BigDecimal vlrPromo = BigDecimalUtil.valueOf(getVlrPromocao(valorPreco, codProd, hoje, descPromo));
		// A promotional price of exactly zero is read as no promotion and returns 0, not the full
		// price.
		if (vlrPromo.compareTo(BigDecimal.ZERO) != 0)
		{
			// O resultado é sempre em VALOR (não em Percentual):
			// o valor promocional é subtraído do valor inicial do produto.
			return valorPreco.subtract(vlrPromo);
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal convertePrecoTabEmUnidadeAlternativa(Preco preco, String divMultVolumeAlt,
			BigDecimal qtdVolumeAlt, BigDecimal multVolumeAlt, BigDecimal precoTab, ComercialUtils.DescontoPromocao descPromo)
			throws Exception
	{

		// Converte o preço da tabela para a unidade alternativa
		if (precoTab != null)
		{
			// A missing multiplier counts as 1.
			BigDecimal precoMultBase = precoTab.multiply(preco.multiplicador != null ? preco.multiplicador
					: BigDecimal.ONE);
			boolean habilitaDescPromoPorVol = MGECoreParameter
					.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume");
			if (divMultVolumeAlt != null)
			{
				// Divisora - preço dividido pela quantidade do volume alternativo
				if ("D".equals(divMultVolumeAlt))
				{
					// Divisor unit: the price is split across the alternate volume quantity and
					// rounded to the alternate-unit decimals. A missing quantity counts as 1.
					precoMultBase = BigDecimalUtil
							.getRounded(
									precoMultBase.divide(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE,
											BigDecimalUtil.MATH_CTX), UnidadeProdutoUtils.getDecimaisVOA());
				}
				// Multiplicadora - preço multiplicado pela quantidade do volume alternativo
				else if ("M".equals(divMultVolumeAlt))
				{
					precoMultBase = BigDecimalUtil.getRounded(
							precoMultBase.multiply(qtdVolumeAlt != null ? qtdVolumeAlt : BigDecimal.ONE),
							UnidadeProdutoUtils.getDecimaisVOA());
				}
				// multiplica pela quantidade do produto na unidade alternativa
				if ((multVolumeAlt != null) && (multVolumeAlt.compareTo(BigDecimal.ZERO) != 0))
				{
					// With the volume promotion parameter on and a promotion volume set that has a
					// value, the unit multiplier is skipped, leaving the price in the promotion's
					// own unit.
					if (habilitaDescPromoPorVol && !"0".equals(descPromo.getCodVol())
							&& StringUtils.isNotEmpty(descPromo.getCodVol())
							&& ((descPromo.getValor() != null && descPromo.getValor().doubleValue() != 0) || (descPromo
									.getValorVenda() != null && descPromo.getValorVenda().doubleValue() != 0)))
					{
						precoMultBase = precoMultBase.multiply(BigDecimal.ONE);
					}
					else
					{
						precoMultBase = precoMultBase.multiply(multVolumeAlt);
					}
				}
			}
			return precoMultBase;
		}
		return precoTab;
	}

	public void getDescontoPorQuantidade(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			// Reusing the connection keeps the Desconto and DescontoPorQuantidade lookups on one
			// JDBC connection for this session.
			hnd.setReuseJDBCConnection(true);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuPromocao = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUPROMOCAO");
			BigDecimal precoTab = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "PRECOTAB");

			boolean mostrarImpostosNaConsutaProdutos = CalculoPrecoDinamico.isMostrarImpostosNaConsultaProdutos();
			BigDecimal precoTabComImp = null;
			if (mostrarImpostosNaConsutaProdutos)
			{
				precoTabComImp = XMLUtils.getAttributeAsBigDecimal(criterio, "VALORCOMIMPOSTOS");
			}

			Collection<DynamicVO> descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"Desconto", "this.NUPROMOCAO = ?", new Object[] { nuPromocao }));

			// The promotion must exist. A missing one raises COM_E00179, which becomes an
			// MGEModelException below.
			if (descontos.isEmpty())
			{
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "COM_E00179",
						new PersistenceException("Não foi encontrado a promoção " + nuPromocao));
			}

			DynamicVO descontosVO = descontos.iterator().next();

			Element descontoInfo = new Element("desconto");
			XMLUtils.addAttributeElement(descontoInfo, "USADESCQTD", descontosVO.asString("USADESCQTD"));

			if (!"N".equals(descontosVO.asString("USADESCQTD")))
			{
				Collection<DynamicVO> descontosPorQuantidade = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("DescontoPorQuantidade",
								"this.NUPROMOCAO = ?", new Object[] { nuPromocao }));

				for (DynamicVO descPorQuantidadeVO : descontosPorQuantidade)
				{
					Element descPorQuantidade = new Element("descPorQuantidade");
					BigDecimal percDesc = descPorQuantidadeVO.asBigDecimal("PERCDESC");

					String tipDesc = descPorQuantidadeVO.asString("TIPDESC");

					BigDecimal vlrDesc = null;
					// For "V" rows PERCDESC holds the discounted price itself. The percentage is
					// worked back from it: 90 over a table price of 120 gives 75.00, so a zero
					// table price makes this division fail.
					if ("V".equals(tipDesc))
					{
						vlrDesc = percDesc;
						percDesc = BigDecimalUtil.getRounded(
								((vlrDesc.doubleValue() / precoTab.doubleValue()) * 100), 2);
					}
					else
					{
						// Percentage rows: 10% of 120 gives a discount of 12.00 and a price of
						// 108.00, all rounded to 2 places.
						vlrDesc = BigDecimalUtil.getRounded(precoTab.doubleValue() * (percDesc.doubleValue() / 100), 2);
					}

					BigDecimal preco;
					if ("V".equals(tipDesc))
					{
						preco = vlrDesc;
					}
					else
					{
						preco = BigDecimalUtil.getRounded(precoTab.doubleValue() - vlrDesc.doubleValue(), 2);
					}

					if (mostrarImpostosNaConsutaProdutos && precoTabComImp != null)
					{
						BigDecimal vlrDescImp;
						if ("V".equals(tipDesc))
						{
							vlrDescImp = vlrDesc;
						}
						else
						{
							// The same percentage is reapplied to the price with taxes. "V" rows
							// instead subtract the stored value unchanged.
							vlrDescImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue()
									* (percDesc.doubleValue() / 100), 2);
						}
						BigDecimal precoImp = BigDecimalUtil.getRounded(precoTabComImp.doubleValue()
								- vlrDescImp.doubleValue(), 2);
						XMLUtils.addContentElement(descPorQuantidade, "PRECOCOMIMPOSTOS", precoImp);
					}

					XMLUtils.addContentElement(descPorQuantidade, "QTDE", descPorQuantidadeVO.asBigDecimal("QTDE"));
					XMLUtils.addContentElement(descPorQuantidade, "PERCDESC", percDesc);
					XMLUtils.addContentElement(descPorQuantidade, "VLRDESC", vlrDesc);
					XMLUtils.addContentElement(descPorQuantidade, "PRECO", preco);

					descontoInfo.addContent(descPorQuantidade);
				}
			}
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

	public void getLocaisPreco(ServiceContext ctx) throws MGEModelException
	{
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);

			NativeSql quePrecoLocCont = new NativeSql(jdbc);
			StringBuffer strCaseOrdem = getCaseOrdem(produtoVO);

			quePrecoLocCont.appendSql(" SELECT DISTINCT E.CODLOCAL, L.DESCRLOCAL, E.CONTROLE, "
					+ strCaseOrdem.toString() + " AS ORDEM");
			quePrecoLocCont.appendSql(" FROM TGFEXC E, TGFLOC L");
			quePrecoLocCont.appendSql(" WHERE E.CODPROD = :CODPROD");
			quePrecoLocCont.appendSql(" AND E.CODLOCAL = L.CODLOCAL");
			quePrecoLocCont.appendSql(" ORDER BY " + strCaseOrdem.toString());
			quePrecoLocCont.setNamedParameter("CODPROD", codProd);

			ResultSet rsQuePrecoLocCont = quePrecoLocCont.executeQuery();

			Element locais = new Element("locais");
			String titContest = produtoVO.asString("TITCONTEST");

			String tipContest = codEmp != null ? ComercialUtils.getTipoControleEstoque(codEmp, codProd) : produtoVO
					.asString("TIPCONTEST");

			// A blank control type is treated as "N", which sets no control title.
			if (StringUtils.getEmptyAsNull(tipContest) == null)
			{
				tipContest = "N";
			}

			if ("I".equals(tipContest))
			{
				locais.setAttribute("tituloControle",
						StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
			}
			else if ("L".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Lote");
			}
			else if ("P".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Parceiro");
			}
			else if ("S".equals(tipContest))
			{
				locais.setAttribute("tituloControle",
						StringUtils.getEmptyAsNull(titContest) == null ? "Controle" : titContest);
			}
			else if ("V".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Data");
			}
			else if ("G".equals(tipContest))
			{
				locais.setAttribute("tituloControle", "Grade");
			}

			while (rsQuePrecoLocCont.next())
			{
				String controle = rsQuePrecoLocCont.getString(3);

				// For partner control the control holds a partner code. A non-numeric or unknown
				// code is ignored and the raw control is kept.
				if ("P".equals(tipContest) && StringUtils.getEmptyAsNull(controle) != null)
				{
					try
					{
						DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
								new BigDecimal(controle));
						controle += " - " + parcVO.asString("NOMEPARC");
					}
					catch (Exception ignore)
					{
					}
				}

				Element local = new Element("local");

				BigDecimal codLocal = rsQuePrecoLocCont.getBigDecimal(1);

				XMLUtils.addContentElement(local, "CODLOCAL", codLocal);

				// The table number is looked up per location only, using mode 6.
				BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, null, codLocal, null, 6);
				String descrLocal = StringUtils.getNullAsEmpty(rsQuePrecoLocCont.getString(2));
				descrLocal = descrLocal.trim();
				XMLUtils.addContentElement(local, "NUTAB", nuTab);
				XMLUtils.addContentElement(local, "DESCRLOC", descrLocal);
				XMLUtils.addContentElement(local, "CONTROLE", controle);

				locais.addContent(local);
			}

			ctx.getBodyElement().addContent(locais);
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			// The JDBC session is closed before the Jape session that was opened after it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private StringBuffer getCaseOrdem(DynamicVO produtoVO)
	{
		// With no LISCONTEST the ordering expression falls back to the raw control column. The
		// same text is used both as the ORDEM select column and as the ORDER BY expression.
		StringBuffer strCaseOrdem = new StringBuffer("E.CONTROLE");
		int i = 1;
		String lisContEst = produtoVO.asString("LISCONTEST");
		Collection<String> listaControles = null;
		if (lisContEst != null)
		{
			// Windows line breaks are normalised first, so a list saved with CRLF splits on "\n"
			// without leaving a trailing carriage return on each control.
			lisContEst = lisContEst.replaceAll("\r\n", "\n");
			listaControles = Arrays.asList(lisContEst.split("\n"));
		}
		if (listaControles != null && !listaControles.isEmpty())
		{
			strCaseOrdem = new StringBuffer("");
			strCaseOrdem.append("CASE ");
			for (String controle : listaControles)
			{
				// aspas simples duplicadas para manter o literal SQL válido
				strCaseOrdem.append("WHEN CONTROLE = '" + controle.replace("'", "''") + "' THEN " + (i++) + " \n");
			}
			strCaseOrdem.append(" ELSE 0 END ");
		}
		return strCaseOrdem;
	}

}
