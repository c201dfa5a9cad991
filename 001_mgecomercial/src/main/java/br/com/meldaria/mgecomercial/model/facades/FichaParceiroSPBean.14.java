package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class FichaParceiroSPBean implements SessionBean {

	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;

		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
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

	// troca as variáveis ${...} da consulta por parâmetros "?", na ordem em que aparecem
	private String parsearConsulta(String consulta, Collection<Object> params, BigDecimal codParc,
			BigDecimal codParcMatriz, BigDecimal codUsuLogado, String exibirMatriz) {

		Map<String, Object> variaveis = new HashMap<String, Object>();

		Timestamp dtSistema = new Timestamp(System.currentTimeMillis());

		variaveis.put("${CODUSULOGADO}", codUsuLogado);
		// A missing partner code binds -1 instead of null, so comparisons in the query find no
		// rows rather than behaving as SQL null.
		variaveis.put("${CODPARC}", (codParc != null ? codParc : BigDecimalUtil.valueOf(-1L)));
		variaveis.put("${EXIBIRMATRIZ}", exibirMatriz);
		variaveis.put("${CODPARCMATRIZ}", (codParcMatriz != null ? codParcMatriz : BigDecimalUtil.valueOf(-1L)));
		// Only the day is kept, so ${DTSIS} compares as midnight of the current date.
		variaveis.put("${DTSIS}",  new Timestamp(TimeUtils.clearTime(dtSistema.getTime())));

		// The trailing "+" lets adjacent variables such as "${A}${B}" match as one group, whose
		// text then finds no key and binds a single null for two "?" marks.
		Pattern pattern = Pattern.compile("(\\$\\{(\\w+)\\})+");
		Matcher matcher = pattern.matcher(consulta);

		while (matcher.find()) {
			// The key is the whole matched text including "${" and "}", which is how the map keys
			// are written; an unknown name yields null and is still added so later parameters keep
			// their positions.
			String nomeVariavel = matcher.group();
			Object param = variaveis.get(nomeVariavel);

			params.add(param);
		}

		// Replacement runs over the whole string, so every ${...} becomes "?" even when its name
		// is not in the map; that placeholder then binds null, keeping the parameter count equal
		// to the number of "?".
		return consulta.replaceAll("\\$\\{\\w+\\}", "?");
	}

	/**
	 * Buscar giro / gira de negociações
	 * 
	 * @param jdbc
	 * @param paransFromView
	 * @param codUsu
	 * @param idConfig
	 */
	private NativeSql buildQueryGiroNegociacoes(JdbcWrapper jdbc, Map<String, Object> paransFromView, BigDecimal codUsu,
			String idConfig) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbc);
		nativeSql.loadSql(getClass(), "queGiroNegociacoesFichaParceiro.sql");

		StringBuffer whereAdicional = new StringBuffer();
		StringBuffer fromAdicional = new StringBuffer();

		EntityDAO.CompiledCriteria compiledFilter = compilePersonalizedFilter(codUsu, idConfig, "CabecalhoNota", null);

		if (compiledFilter != null) {
			if (compiledFilter.getFrom() != null) {
				fromAdicional.append(compiledFilter.getFrom());
			}

			if (compiledFilter.getWhere() != null) {
				whereAdicional.append(" AND ").append(compiledFilter.getWhere());
			}

			// The personalized filter's parameters are added before the certification-center ones
			// because its WHERE text is placed first in whereAdicional; the bind order must follow
			// the text order.
			nativeSql.addParameter(compiledFilter.getParams());
		}

		whereAdicional.append(" AND ").append(buildFiltroNotasPedidos(paransFromView, "TP"));

		// This marker is left in the clause for adicionaCriterioCentralCertificacao to fill, and
		// the parameters it collects are bound right after the filter's.
		whereAdicional.append("${WHERE_CENTRAL_CERTIFICACAO}");

		Collection params = new ArrayList();

		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "TGFCAB", "CODCENCUS"));

		this.adicionaCriterioCentralCertificacao(codUsu, entidades, params, whereAdicional);
		nativeSql.addParameter(params);

		// Both markers are always replaced, with an empty string when nothing was built, so no
		// literal ${...} reaches the database.
		StringUtils.replaceString("${FROM_ADICIONAL}", (fromAdicional.length() > 0 ? fromAdicional.toString() : ""),
				nativeSql.getSqlBuf(), false);
		StringUtils.replaceString("${WHERE_ADICIONAL}", (whereAdicional.length() > 0 ? whereAdicional.toString() : ""),
				nativeSql.getSqlBuf(), false);

		return nativeSql;
	}

	private static class FieldValueResolver {
		Map<String, Map> relationsByEntity = new HashMap<String, Map>();
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		DecimalFormat dfValor = new DecimalFormat("###,##0.00");

		/**
		 * Returns the field as display text: city, address and "to one" relations are turned into
		 * readable values, option fields into their description, dates as dd/MM/yyyy, decimals as
		 * ###,##0.00. A related entity with no row gives an empty or formatted-zero value.
		 */
		private String getFieldValue(String entityName, String fieldName, DynamicVO parceiroVO, boolean ehDecimal)
				throws Exception {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Object value = null;
			// For any entity other than Parceiro the value is read from the relation of that name
			// on the partner VO; it may be null when the partner has no linked row.
			DynamicVO vo = ("Parceiro".equals(entityName) ? parceiroVO : parceiroVO.asDymamicVO(entityName));

			EntityDAO entityDAO = dwfFacade.getDAOInstance(entityName);
			Map<String, EntityPropertyDescriptor> fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();
			EntityPropertyDescriptor field = fieldsByName.get(fieldName);

			if (vo != null) { // se houver relacionamento

				if ("CODCID".equals(fieldName)) {
					value = buildValorCidadeParceiro(vo);
				} else if (fieldName.indexOf("CODEND") > -1) {
					/*
					 * Obtém o endereço com base nos dados complementares do parceiro. Vale ressaltar
					 * que o padrão de nomenclatura para os tipos de endereços: CODEND: Endereço
					 * padrão CODENDENTREGA: Endereço de Entrega CODENDRECEB: Endereço de
					 * Recebimento CODENDTRAB: Endereço de Trabalho.
					 */
					String numEnd, nomeBairro, nomeEnd, tipo;

					if ("CODENDENTREGA".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMENTREGA");
						nomeBairro = (String) vo.getProperty("Bairro.NOMEBAI");
						nomeEnd = (String) vo.getProperty("Endereco.NOMEEND");
						tipo = (String) vo.getProperty("Endereco.TIPO");
					} else if ("CODENDRECEB".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMRECEB");
						nomeBairro = (String) vo.getProperty("BairroRecebimento.NOMEBAI");
						nomeEnd = (String) vo.getProperty("EnderecoRecebimento.NOMEEND");
						tipo = (String) vo.getProperty("EnderecoRecebimento.TIPO");
					} else if ("CODENDTRAB".equals(fieldName)) {
						numEnd = (String) vo.getProperty("NUMTRAB");
						nomeBairro = (String) vo.getProperty("BairroTrabalho.NOMEBAI");
						nomeEnd = (String) vo.getProperty("EnderecoTrabalho.NOMEEND");
						tipo = (String) vo.getProperty("EnderecoTrabalho.TIPO");
					} else { // pega o endereço padrão
						numEnd = (String) vo.getProperty("NUMEND");
						nomeBairro = (String) vo.getProperty("Bairro.NOMEBAI");
						nomeEnd = (String) vo.getProperty("Endereco.NOMEEND");
						tipo = (String) vo.getProperty("Endereco.TIPO");
					}

					value = buildValorEndereco(numEnd, nomeBairro, nomeEnd, tipo, vo);
				} else {
					/*
					 * Mapeia, por entidade, as relações "para um" pelo campo local; se o campo for
					 * uma dessas relações, o valor é o campo de apresentação da entidade destino.
					 */
					Map relationsByField;

					// Relations are cached per entity for the life of this resolver, so building
					// the map happens once per entity across many fields.
					if (relationsByEntity.containsKey(entityName)) {
						relationsByField = relationsByEntity.get(entityName);
					} else {
						relationsByField = new HashMap();

						Iterator ite = entityDAO.getEntity().getEntityReferences().entrySet().iterator();
						while (ite.hasNext()) {
							EntityReference ref = (EntityReference) ((Map.Entry) ite.next()).getValue();
							// Only relation type 0 is kept, and each is keyed by the local field
							// of its first link member; with composite links only that first field
							// maps.
							if (ref.getRelationType() == 0) {
								relationsByField.put(
										((ReferenceLink) ref.getMembers().iterator().next()).getLocalField(), ref);
							}
						}

						relationsByEntity.put(entityName, relationsByField);
					}

					if (relationsByField.containsKey(fieldName)) {
						EntityReference ref = (EntityReference) relationsByField.get(fieldName);
						String targetEntity = ref.getTargetEntity();

						EntityDAO targetDao = DataDictionaryUtils.getDao(targetEntity, dwfFacade);
						String campoApresentacao = targetDao.getEntity().getPresentationFieldName();

						// verifica a possibilidade de esta relação estar relacionadas direto com o
						// mesmo campo da relação Parceiro & entidade
						if (campoApresentacao != null) {
							String relationName = StringUtils.getEmptyAsNull(ref.getName());

							if (relationName == null) {
								relationName = targetEntity;
							}

							// A relation named like the entity itself means vo is already the
							// target row, so the presentation field is read directly instead of
							// through a path.
							if (relationName.equals(entityName)) {
								value = vo.getProperty(campoApresentacao);
							} else {
								value = vo.getProperty(relationName + "." + campoApresentacao);
							}
						} else {
							value = parceiroVO.getProperty(fieldName);
						}
					} else {
						if (fieldName.indexOf("SITCADSEFAZ") > -1) {
							if (vo.getProperty(fieldName) != null) {
								value = vo.getProperty(fieldName).toString();
							}
						} else {
							value = vo.getProperty(fieldName);
						}

						/*
						 * Popula o campo com a descrição do valor selecionado. Se não existir valor,
						 * recupera o default.
						 */
						if ("Parceiro".equals(entityName) && (fieldName.indexOf("SITCADSEFAZ") > -1
								|| field.getField().getType() != 2)) {

							Collection<FieldOption> fieldOptions = DataDictionaryUtils.getFieldOptions("TGFPAR",
									fieldName);

							if (!fieldOptions.isEmpty()) {
								String descrOption = null;
								String descrOptionDefault = null;

								for (FieldOption fieldOption : fieldOptions) {
									// The first matching option wins; a default seen before the
									// match is ignored, and with no match the last default seen is
									// used, or null if none is marked.
									if (fieldOption.getValue().equals(value)) {
										descrOption = fieldOption.getDescription();
										break;
									} else if (fieldOption.isDefault()) {
										descrOptionDefault = fieldOption.getDescription();
									}
								}

								value = (descrOption != null ? descrOption : descrOptionDefault);
							}
						}
					}
				}
			}

			String strValue = "";

			if (value instanceof String) {
				strValue = (String) value;
			}

			// A Timestamp is formatted even when ehDecimal is set; a decimal with no value prints
			// as 0,00 or 0.00 per the default locale, e.g. 1234.5 becomes 1,234.50.
			if (value instanceof Timestamp) {
				strValue = dtFormat.format(value);
			} else if ((field.getField().getType() == 2) && ehDecimal) {
				if (value == null) {
					value = BigDecimal.ZERO;
				}

				strValue = dfValor.format(value);
			} else if (field.getField().getType() == 4) {
				// Type 4 is read as a character large object; a null content gives a null return,
				// unlike the empty string other types give.
				char[] result = vo.asClob(fieldName);
				strValue = result == null ? null : new String(result);
			} else {
				if (value != null) {
					strValue = value.toString();
				}
			}

			return strValue;
		}

		/**
		 * Builds "city - UF"; the UF is only added when the city name is present, and an absent
		 * city gives an empty string.
		 */
		private String buildValorCidadeParceiro(DynamicVO parceiroVO) {

			StringBuffer valorCampo = new StringBuffer();

			String nomeCid = (String) parceiroVO.getProperty("Cidade.NOMECID");
			String uf = (String) parceiroVO.getProperty("Cidade.UnidadeFederativa.UF");

			if (nomeCid != null) {
				valorCampo.append(parceiroVO.getProperty("Cidade.NOMECID"));

				if (uf != null) {
					valorCampo.append(" - ");
					valorCampo.append(parceiroVO.getProperty("Cidade.UnidadeFederativa.UF"));
				}
			}

			return valorCampo.toString();
		}

		/**
		 * Joins address parts as "tipo nome, número bairro", skipping each null part, so for
		 * example "R Flores, 10 Centro".
		 */
		private String buildValorEndereco(String numEnd, String nomeBairro, String nomeEnd, String tipo,
				DynamicVO vo) {

			StringBuffer valorCampo = new StringBuffer();

			if (tipo != null) {
				valorCampo.append(tipo.trim());
				valorCampo.append(" ");
			}

			if (nomeEnd != null) {
				valorCampo.append(nomeEnd.trim());
				valorCampo.append(", ");
			}

			if (numEnd != null) {
				valorCampo.append(numEnd);
				valorCampo.append(" ");
			}

			if (nomeBairro != null) {
				valorCampo.append(nomeBairro);
			}

			return valorCampo.toString();
		}

	}


	/**
	 * Writes in tipoParceiro the partner kind the logged user cannot open, or an empty element
	 * when access is allowed or no code is given.
	 */
	public void exibeInformacaoParceiro(ServiceContext ctx) throws Exception {

		Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

		String codParc = XMLUtils.getAttributeAsString(criterio, "codParc");
		String tipoParc = "";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		try {

			if (codParc != null) {

				hnd = JapeSession.open();

				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

				UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuLogado,
						dwfEntityFacade);

				DynamicVO voParceiro = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				// Verifica se o parceiro e cliente e fornecedor
				if ("S".equals(voParceiro.asString("CLIENTE")) && "S".equals(voParceiro.asString("FORNECEDOR"))) {
					// Verifica se o usuario possui acesso as telas de clientes e fornecedores.
					if (!acessos.exibirCliente() && !acessos.exibirFornecedor()) {
						tipoParc = "clientes e fornecedores.";
					}
				} else {
					// Clientes
					if (!acessos.exibirCliente()) {
						if ("S".equals(voParceiro.asString("CLIENTE"))) {
							tipoParc = "clientes.";
						}
					} else {
						// Fornecedores
						if (!acessos.exibirFornecedor() && ("S".equals(voParceiro.asString("FORNECEDOR")))) {
							tipoParc = "fornecedores.";
						}

					}
				}

			}

			Element tipoParceiro = new Element("tipoParceiro");
			tipoParceiro.addContent(tipoParc);
			ctx.getBodyElement().addContent(tipoParceiro);

		} finally {
			// Runs even when no session was opened, so hnd may be null here.
			JapeSession.close(hnd);
		}

	}

	private Collection<BigDecimal> getParceirosPorParceiroMatriz(EntityFacade dwfEntityFacade, BigDecimal codParc)
			throws Exception {
		Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();

		Collection<DynamicVO> parceirosVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARCMATRIZ = ?", new Object[] { codParc }));

		for (DynamicVO vo : parceirosVO) {
			parceiros.add(vo.asBigDecimal("CODPARC"));
		}

		return parceiros;
	}

	private Preferencias getPreferencias(Element configuracao) throws Exception {
		Preferencias pref = new Preferencias();
		// Without a preferencias child, defaults apply, leaving tituloComBaixaFutura false.
		if (configuracao != null && XMLUtils.getChild(configuracao, "preferencias") != null) {
			Element prefElem = XMLUtils.getChild(configuracao, "preferencias");
			pref.tituloComBaixaFutura = XMLUtils.getAttributeAsBoolean(prefElem, "titulosBaixaFut");
			
			return pref;
		}
		return pref;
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
		public int compareTo(ColunaIndicador arg0) {
			if (this.indice != null) {
				if (arg0.indice != null) {
					return this.indice.compareTo(arg0.indice);
				} else {
					return -1;
				}
			} else {
				return 1;
			}
		}

	}

	private class ConfigColunasRentabilidade {
		BigDecimal corForaDosValores;
		BigDecimal corMaiorIgual;
		BigDecimal corMenorIgual;
		BigDecimal maior;
		BigDecimal maiorIgual;
		BigDecimal menor;
		BigDecimal menorIgual;

	}

	private class Contato {
		BigDecimal chave;
		Timestamp dhContato;

	}

	private class Fatia implements Comparable<Fatia> {
		BigDecimal cor;
		BigDecimal dias;
		BigDecimal superiorA;
		String tipo;

		@Override
		public int compareTo(Fatia o) {
			if (this.dias != null) {
				if (o.dias != null) {
					return o.dias.compareTo(dias);
				} else {
					return 1;

				}
			} else {
				return -1;
			}

		}
	}

	private class Financeiro {
		BigDecimal nuFin;
		BigDecimal vlrDesdob;
		Timestamp dtVenc;
		Timestamp dhBaixa;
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

	private class Nota {
		BigDecimal nuNota;
		BigDecimal valorNota;
		Timestamp dtNegociacao;

	}

	private class Produto {
		BigDecimal codProd;
		BigDecimal nuNota;
		BigDecimal codTipoVenda;
		BigDecimal codEmp;
		BigDecimal qtdEst;
		BigDecimal qtdNeg;
		BigDecimal vlrUnit;
		BigDecimal vlrTot;
		BigDecimal vlrDesc;
		String descrProd;
		String marca;
		String refForn;
		String usoProd;
		Timestamp dtNeg;
		boolean temNoPerfilParceiro;
	}

	private static class Preferencias {
		boolean tituloComBaixaFutura;
	}

	private static class PrazoAndAtrasoMedioParam {
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Element prazosPag;
		private BigDecimal codParc;
		private BigDecimal codParcMatriz;
		private boolean ehReceita;
		private BigDecimal codUsuLogado;
		private String realProvisao;
		private boolean ehBaixados;
		private Timestamp dtAtual;
		private Timestamp dtVencIni;
		private Timestamp dtVencFin;
		private boolean tituloComBaixaFutura;
	}
}
