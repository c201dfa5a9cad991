package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Slice of the financial-pendencies chart: a colour, a day threshold and a type, "A" for not yet
 * due or "V" for overdue.
 */
public class FichaParceiroSPBean implements SessionBean {

	private class Fatia implements Comparable<Fatia> {
		BigDecimal cor;
		BigDecimal dias;
		BigDecimal superiorA;
		String tipo;

		/**
		 * Orders by dias descending, so larger thresholds come first, and a slice without dias
		 * sorts before any slice that has one.
		 */
		@Override
		public int compareTo(Fatia o) {
			if (this.dias != null) {
				if (o.dias != null)
					return o.dias.compareTo(this.dias);
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Element getDefaultConfigIndicadores() throws Exception {
		Element config = new Element("configuracao");

		Element indicadorPercRenegociacoes = new Element("indicador");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "DESCRICAO", "Quantidade de Renegociações");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "IDENTIFICADOR", "Identificador_PercentualRenegociacoes");
		XMLUtils.addContentElement(indicadorPercRenegociacoes, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorPercRenegociacoes);

		Element indicadorLimCredTotal = new Element("indicador");
		XMLUtils.addContentElement(indicadorLimCredTotal, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorLimCredTotal, "DESCRICAO", "Limite de crédito total");
		XMLUtils.addContentElement(indicadorLimCredTotal, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorLimCredTotal, "IDENTIFICADOR", "Identificador_LimiteCreditoTotal");
		config.addContent(indicadorLimCredTotal);

		Element indicadorLimCredMensal = new Element("indicador");
		XMLUtils.addContentElement(indicadorLimCredMensal, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorLimCredMensal, "DESCRICAO", "Limite de crédito mensal");
		XMLUtils.addContentElement(indicadorLimCredMensal, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorLimCredMensal, "IDENTIFICADOR", "Identificador_LimiteCreditoMensal");
		config.addContent(indicadorLimCredMensal);

		Element indicadorPercPontualidade = new Element("indicador");
		XMLUtils.addContentElement(indicadorPercPontualidade, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorPercPontualidade, "DESCRICAO", "Pontualidade");
		XMLUtils.addContentElement(indicadorPercPontualidade, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorPercPontualidade, "IDENTIFICADOR", "Identificador_PercentualPontualidade");
		XMLUtils.addContentElement(indicadorPercPontualidade, "MOSTRARDHBAIXA", "S");
		XMLUtils.addContentElement(indicadorPercPontualidade, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorPercPontualidade);

		Element indicadorAtrasoMedio = new Element("indicador");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "DESCRICAO", "Atraso médio");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "IDENTIFICADOR", "Identificador_AtrasoMedio");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "MOSTRARDHBAIXA", "S");
		XMLUtils.addContentElement(indicadorAtrasoMedio, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorAtrasoMedio);

		Element indicadorSaldo = new Element("indicador");
		XMLUtils.addContentElement(indicadorSaldo, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorSaldo, "DESCRICAO", "Saldo (Receitas - Despesas)");
		XMLUtils.addContentElement(indicadorSaldo, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorSaldo, "IDENTIFICADOR", "Identificador_Saldo");
		config.addContent(indicadorSaldo);

		Element indicadorTotalReceber = new Element("indicador");
		XMLUtils.addContentElement(indicadorTotalReceber, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTotalReceber, "DESCRICAO", "Total a receber");
		XMLUtils.addContentElement(indicadorTotalReceber, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTotalReceber, "IDENTIFICADOR", "Identificador_TotalAReceber");
		config.addContent(indicadorTotalReceber);

		Element indicadorTotalPagar = new Element("indicador");
		XMLUtils.addContentElement(indicadorTotalPagar, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTotalPagar, "DESCRICAO", "Total a pagar");
		XMLUtils.addContentElement(indicadorTotalPagar, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTotalPagar, "IDENTIFICADOR", "Identificador_TotalAPagar");
		config.addContent(indicadorTotalPagar);

		Element indicadorTipoTituloMaisUsado = new Element("indicador");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "DESCRICAO", "Tipo de título mais usado");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "IDENTIFICADOR", "Identificador_TipoTituloMaisUsado");
		XMLUtils.addContentElement(indicadorTipoTituloMaisUsado, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorTipoTituloMaisUsado);

		Element indicadorTipoNegociacaoMaisUsada = new Element("indicador");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "DESCRICAO", "Tipo de negociação mais usada");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "IDENTIFICADOR", "Identificador_TipoNegociacaoMaisUsada");
		XMLUtils.addContentElement(indicadorTipoNegociacaoMaisUsada, "POSSUICONFIGDETALHADA", "S");
		config.addContent(indicadorTipoNegociacaoMaisUsada);

		Element indicadorUltimoContato = new Element("indicador");
		XMLUtils.addContentElement(indicadorUltimoContato, "EXIBIR", "S");
		XMLUtils.addContentElement(indicadorUltimoContato, "DESCRICAO", "Último contato");
		XMLUtils.addContentElement(indicadorUltimoContato, "TIPO", "SI");
		XMLUtils.addContentElement(indicadorUltimoContato, "IDENTIFICADOR", "Identificador_UltimoContato");
		config.addContent(indicadorUltimoContato);

		return config;
	}
	
	/**
	 * Default panel layout. LINHA and COLUNA place each panel on a grid. Panels whose identifier
	 * is a key of paineisProibidos are left out. Indicadores, Produtos and DadosParceiro are
	 * always added.
	 */
	@SuppressWarnings("unchecked")
	private Element getDefaultConfigPaineis(Map<String,String> paineisProibidos) throws Exception {
		Element config = new Element("configuracao");
		
		if(!paineisProibidos.containsKey("PendenciasFinanceiras")) {
			//Pendencias Financeiras
			Element painelPendenciasFinanceiras = new Element("painel");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "EXIBIR", "S");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "IDENTIFICADOR", "PendenciasFinanceiras");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "TITULO", "Financeiros");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "TIPO", "S");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "LINHA", "1");
			XMLUtils.addContentElement(painelPendenciasFinanceiras, "COLUNA", "1");
			config.addContent(painelPendenciasFinanceiras);
		}
		if(!paineisProibidos.containsKey("GiroNegociacoes")) {
			//Giro de Negociacoes
			Element painelGiroNegociacao = new Element("painel");
			XMLUtils.addContentElement(painelGiroNegociacao, "EXIBIR", "S");
			XMLUtils.addContentElement(painelGiroNegociacao, "IDENTIFICADOR", "GiroNegociacoes");
			XMLUtils.addContentElement(painelGiroNegociacao, "TITULO", "Giro Negociações");
			XMLUtils.addContentElement(painelGiroNegociacao, "TIPO", "S");
			XMLUtils.addContentElement(painelGiroNegociacao, "LINHA", "1");
			XMLUtils.addContentElement(painelGiroNegociacao, "COLUNA", "2");
			config.addContent(painelGiroNegociacao);
		}
		// Included by default but with EXIBIR "N", so it starts hidden.
		if(!paineisProibidos.containsKey("ConsultaEquifax")) {
			//Consulta no Equifax
			Element painelConsultaEquifax = new Element("painel");
			XMLUtils.addContentElement(painelConsultaEquifax, "EXIBIR", "N");
			XMLUtils.addContentElement(painelConsultaEquifax, "IDENTIFICADOR", "ConsultaEquifax");
			XMLUtils.addContentElement(painelConsultaEquifax, "TITULO", "Consulta Equifax");
			XMLUtils.addContentElement(painelConsultaEquifax, "TIPO", "S");
			XMLUtils.addContentElement(painelConsultaEquifax, "LINHA", "3");
			XMLUtils.addContentElement(painelConsultaEquifax, "COLUNA", "1");
			config.addContent(painelConsultaEquifax);
		}
		
		//Indicadores
		Element painelIndicadores = new Element("painel");
		XMLUtils.addContentElement(painelIndicadores, "EXIBIR", "S");
		XMLUtils.addContentElement(painelIndicadores, "IDENTIFICADOR", "IndicadoresSistema");
		XMLUtils.addContentElement(painelIndicadores, "TITULO", "Indicadores");
		XMLUtils.addContentElement(painelIndicadores, "TIPO", "S");
		XMLUtils.addContentElement(painelIndicadores, "LINHA", "2");
		XMLUtils.addContentElement(painelIndicadores, "COLUNA", "1");
		config.addContent(painelIndicadores);
		
		//Produtos
		Element painelProdutos = new Element("painel");
		XMLUtils.addContentElement(painelProdutos, "EXIBIR", "S");
		XMLUtils.addContentElement(painelProdutos, "IDENTIFICADOR", "ConsultaProdutos");
		XMLUtils.addContentElement(painelProdutos, "TITULO", "Produtos");
		XMLUtils.addContentElement(painelProdutos, "TIPO", "S");
		XMLUtils.addContentElement(painelProdutos, "LINHA", "2");
		XMLUtils.addContentElement(painelProdutos, "COLUNA", "2");
		config.addContent(painelProdutos);
		
		//DadosParceiro
		Element painelDadosParceiro = new Element("painel");
		XMLUtils.addContentElement(painelDadosParceiro, "EXIBIR", "S");
		XMLUtils.addContentElement(painelDadosParceiro, "IDENTIFICADOR", "DadosParceiro");
		XMLUtils.addContentElement(painelDadosParceiro, "TITULO", "Dados do Parceiro");
		XMLUtils.addContentElement(painelDadosParceiro, "TIPO", "S");
		XMLUtils.addContentElement(painelDadosParceiro, "LINHA", "2");
		XMLUtils.addContentElement(painelDadosParceiro, "COLUNA", "3");
		config.addContent(painelDadosParceiro);
		
		if(!paineisProibidos.containsKey("InformacoesSobreChamadosParceiro")) {
			//Informacoes sobre chamados
			Element painelChamdosParceiro = new Element("painel");
			XMLUtils.addContentElement(painelChamdosParceiro, "EXIBIR", "S");
			XMLUtils.addContentElement(painelChamdosParceiro, "IDENTIFICADOR", "InformacoesSobreChamadosParceiro");
			XMLUtils.addContentElement(painelChamdosParceiro, "TITULO", "Ordem de Serviço");
			XMLUtils.addContentElement(painelChamdosParceiro, "TIPO", "S");
			XMLUtils.addContentElement(painelChamdosParceiro, "LINHA", "1");
			XMLUtils.addContentElement(painelChamdosParceiro, "COLUNA", "3");
			// Only this panel carries a gadget number.
			XMLUtils.addContentElement(painelChamdosParceiro, "NUGADGET", "-40");
			config.addContent(painelChamdosParceiro);
		}

		return config;
	}

	@SuppressWarnings("unchecked")
	private Element getDefaultConfigPendenciasFinanceiras() {
		Element config = new Element("configuracao");

		// Vencendo hoje
		Element fatiaHoje = new Element("fatiaHoje");
		fatiaHoje.setAttribute("corFatia", "26112");
		config.addContent(fatiaHoje);

		// Parceiros inadimplentes (Vencidos)
		Element fatiaVencidos = new Element("fatiaVencidos");
		fatiaVencidos.setAttribute("corFatia", "16711680");

		Element diaV1 = new Element("dias");
		diaV1.setAttribute("valor", "15");
		fatiaVencidos.addContent(diaV1);

		Element diaV2 = new Element("dias");
		diaV2.setAttribute("valor", "30");
		fatiaVencidos.addContent(diaV2);

		Element diaV3 = new Element("dias");
		diaV3.setAttribute("valor", "60");
		fatiaVencidos.addContent(diaV3);

		config.addContent(fatiaVencidos);

		// Títulos não vencidos (A vencer)
		Element fatiaAVencer = new Element("fatiaAVencer");
		fatiaAVencer.setAttribute("corFatia", "255");

		Element diaAV1 = new Element("dias");
		diaAV1.setAttribute("valor", "15");
		fatiaAVencer.addContent(diaAV1);

		Element diaAV2 = new Element("dias");
		diaAV2.setAttribute("valor", "30");
		fatiaAVencer.addContent(diaAV2);

		Element diaAV3 = new Element("dias");
		diaAV3.setAttribute("valor", "60");
		fatiaAVencer.addContent(diaAV3);

		config.addContent(fatiaAVencer);

		return config;
	}

	/**
	 * Returns the whole days of tolerance before a partner counts as overdue. The choice of source
	 * depends on a global switch.
	 */
	private int getDiasTolerantesInadimplencia(BigDecimal codParc) throws Exception {
		Boolean usaTolerInadimp = (Boolean) ParameterUtils.getParameter("com.usa.tolerancia.inadimplencia");
		int diasInadimp = 0;

		// When the switch is on, the tolerance comes from the partner's own TOLERINADIMP.
		// Otherwise the global grace-days parameter applies. A null or unset value yields 0 days.
		if (usaTolerInadimp != null && usaTolerInadimp) {
			DynamicVO parceiroVO = null;
			try {
				parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			} catch (FinderException e) {
				// An unknown partner code is reported as an IllegalArgumentException registered
				// under COM_E00561 rather than as a lookup failure.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00561",
						new IllegalArgumentException("Parceiro de código '" + codParc + "' não existe!"));
			}

			BigDecimal tolerInadimp = (BigDecimal) parceiroVO.getProperty("TOLERINADIMP");

			// intValue drops any fraction, so 2.9 becomes 2 days.
			diasInadimp = tolerInadimp != null ? tolerInadimp.intValue() : 0;
		} else {
			BigDecimal diasCar = (BigDecimal) ParameterUtils.getParameter("com.dias.carencia.atraso");

			diasInadimp = diasCar != null ? diasCar.intValue() : 0;
		}

		return diasInadimp;
	}

	/**
	 * Builds the filter expression for a resource. The user's active filter for idConfig is
	 * combined with the default filter stored under idConfig + "_default". Returns null when
	 * neither yields a non-empty expression.
	 */
	private String getExpressionFilters(BigDecimal codUsu, String idConfig) throws Exception {
		String result = null;

		// Filtro dos recursos
		try {
			SAXBuilder sax = new SAXBuilder();
			// Entidades externas não são resolvidas ao ler a configuração
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// The user has no saved filter configuration when the lookup raises FinderException.
			// That case is ignored below, so only the default filter can apply.
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { idConfig, "F", codUsu });

			if (vo != null) {
				char[] charConfig = (char[]) (char[]) vo.getProperty("CONFIG");
				if (charConfig != null) {
					InputSource input = new InputSource(new CharArrayReader(charConfig));
					Element filters = sax.build(input).getRootElement();
					BigDecimal idFiltroAtivo = XMLUtils.getRequiredAttributeAsBigDecimal(filters, "active");

					// An active id of -1 means no user filter is selected, and result stays null.
					if (idFiltroAtivo.intValue() == -1)
						;
					else {
						Collection<Element> childrenFilters = filters.getChildren();

						// Every child is scanned without breaking out. If several share the active
						// id, the last one wins, and an empty expression becomes null.
						for (Element filter : childrenFilters) {
							BigDecimal idFiltro = XMLUtils.getRequiredAttributeAsBigDecimal(filter, "id");

							if (idFiltroAtivo.equals(idFiltro))
								result = StringUtils
										.getEmptyAsNull(XMLUtils.getContentAsString(filter.getChild("expression")));
						}
					}
				}
			}
		} catch (FinderException ignored) {
		}

		// Filtro Padrão
		Element filtroElem = PersonalizedFilterUtil.getSelectedFilter(EntityFacadeFactory.getDWFFacade(),
				idConfig + "_default", BigDecimal.ZERO);

		// Default and user filters are ANDed with the default first. For example, default "A = 1"
		// and user "B = 2" give "A = 1 AND B = 2". With no user filter, the default stands alone.
		if (filtroElem != null) {
			if (result == null) {
				result = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(filtroElem.getChild("expression")));
			} else {
				String expressaoPadrao = StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(filtroElem.getChild("expression")));
				// An empty default expression leaves the user expression unchanged.
				if (expressaoPadrao != null) {
					result = expressaoPadrao + " AND " + result;
				}
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Fatia> getFatiasAVencer(Element fatiaAVencerElem, BigDecimal corFatiaAVencer) throws Exception {
		List<Fatia> fatiasAVencer = new ArrayList<>();
		Collection<Element> diasFatiaAVencer = fatiaAVencerElem.getChildren();
		for (Element diasElem : diasFatiaAVencer) {
			Fatia fatiaAVencer = new Fatia();
			fatiaAVencer.cor = corFatiaAVencer;
			fatiaAVencer.tipo = "A";

			// Same rule as for overdue slices: a missing threshold skips the entry instead of
			// creating a slice with null dias.
			BigDecimal dias = XMLUtils.getAttributeAsBigDecimal(diasElem, "valor");
			// A "dias" child without a usable "valor" is dropped, so the list can be shorter than
			// the number of children or even empty.
			if (dias != null) {
				fatiaAVencer.dias = dias;
				fatiasAVencer.add(fatiaAVencer);
			}
		}

		return fatiasAVencer;
	}

	@SuppressWarnings("unchecked")
	private List<Fatia> getFatiasVencidos(Element fatiaVencidosElem, BigDecimal corFatiaVencidos) throws Exception {
		List<Fatia> fatiasVencidas = new ArrayList<>();
		Collection<Element> diasFatiaVencida = fatiaVencidosElem.getChildren();
		for (Element diasElem : diasFatiaVencida) {
			Fatia fatiaVencida = new Fatia();
			fatiaVencida.cor = corFatiaVencidos;
			fatiaVencida.tipo = "V";

			BigDecimal dias = XMLUtils.getAttributeAsBigDecimal(diasElem, "valor");
			if (dias != null) {
				// Overdue thresholds are stored negated, so 15, 30 and 60 become -15, -30 and -60.
				// After sorting, not-yet-due slices (60, 30, 15) then come before overdue ones
				// (-15, -30, -60) on one axis.
				fatiaVencida.dias = BigDecimalUtil.valueOf(dias.intValue() * -1);
				fatiasVencidas.add(fatiaVencida);
			}
		}

		return fatiasVencidas;
	}

	/**
	 * Lists each distinct operation-type group as a grupoTop element, in GRUPO order.
	 */
	private Element getGruposTops() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		Element gruposTops = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch("SELECT DISTINCT GRUPO FROM TGFTOP ORDER BY GRUPO");
			ResultSet rs = pstm.executeQuery();

			gruposTops = new Element("gruposTops");
			while (rs.next()) {
				String grupo = rs.getString(1);
				Element grupoTop = new Element("grupoTop");
				// A row with a null group is shown as "Sem Grupo" and carries the "${NULL}" marker
				// as content. hasGrupoTopAsNull relies on that marker to detect the no-group
				// option.
				if (grupo == null) {
					grupoTop.setAttribute("label", "Sem Grupo");
					grupoTop.addContent("${NULL}");
				} else {
					grupoTop.setAttribute("label", grupo);
					grupoTop.addContent(grupo);
				}
				gruposTops.addContent(grupoTop);
			}
		} finally {
			// Closes the session even when the query fails, so the connection is released on every
			// path.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return gruposTops;
	}

	/**
	 * True when any configured group contains the "${NULL}" marker written by getGruposTops. The
	 * match is on a substring, not on equality.
	 */
	private Boolean hasGrupoTopAsNull(Element config) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<Element> gruposTopsElement = XMLUtils.getRequiredChild(config, "gruposTops").getChildren();

		for (Element grupoTop : gruposTopsElement) {
			String grupo = XMLUtils.getContentAsString(grupoTop);
			if (grupo.indexOf("${NULL}") > -1)
				return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}
}
