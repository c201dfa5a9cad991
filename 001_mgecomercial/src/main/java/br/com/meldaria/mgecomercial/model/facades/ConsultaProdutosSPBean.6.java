package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import org.jdom.Element;

public class ConsultaProdutosSPBean implements SessionBean {
	private static final Collection<String> CAMPOS_CARACTERISTICA_PROD_DEFAULT = Arrays.asList("COMPLDESC", "GRUPODESCPROD", "MARCA", "UNIDADE", "PESOBRUTO", "PESOLIQ", "AGRUPMIN", "DESCMAX", "REFFORN");

	public void contextualizarTabelaPreco(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			// Connection reuse lets the JDBC session below and the ComercialUtils lookups share
			// one connection for the whole request.
			hnd.setReuseJDBCConnection(true);
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			int tipTabPreco = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "tipTabPreco").intValue();
			BigDecimal nuTab = null;
			BigDecimal codParc = null;
			BigDecimal codTipNeg = null;
			BigDecimal codVend = null;
			switch (tipTabPreco) {
				// 10 - Vigencia.
				case 10:
					// Validity-based lookup resolves the table for today's date from the table
					// code alone, ignoring partner, seller and the others.
					nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()),
							XMLUtils.getAttributeAsBigDecimal(criterio, "codTab"));
					break;
				// 1 - Vendedor.
				case 1:
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, codVend, null, null, null, tipTabPreco);
					break;
				// 2 - Parceiro/Região.
				case 2:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					if (codParc != null) {
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					} else {
						BigDecimal codReg = XMLUtils.getAttributeAsBigDecimal(criterio, "codReg");
						if (codReg == null) {
							BigDecimal codBairro = XMLUtils.getAttributeAsBigDecimal(criterio, "codBairro");
							BigDecimal codCidade = XMLUtils.getAttributeAsBigDecimal(criterio, "codCidade");
							NativeSql sql = null;
							StringBuffer buf = null;
							// The city takes precedence over the neighbourhood; with neither one,
							// codReg stays null and the region lookup runs with a null code.
							if (codCidade != null) {
								sql = new NativeSql(jdbcWrapper);
								buf = new StringBuffer();
								buf.append(" SELECT C.CODREG ");
								buf.append(" FROM TSICID C ");
								buf.append(" WHERE C.CODCID = ? ");
								sql.addParameter(codCidade);
							} else if (codBairro != null) {
								sql = new NativeSql(jdbcWrapper);
								buf = new StringBuffer();
								buf.append(" SELECT B.CODREG ");
								buf.append(" FROM TSIBAI B ");
								buf.append(" WHERE B.CODBAI = ? ");
								sql.addParameter(codBairro);
							}
							if (sql != null) {
								ResultSet rs = sql.executeQuery(buf.toString());
								if (rs.next()) {
									codReg = rs.getBigDecimal(1);
								}
							}
						}
						// Region pricing uses 1000 as the lookup type instead of tipTabPreco (2),
						// so a region code is resolved the same way whether it came in directly or
						// from the city or neighbourhood.
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codReg, null, null, null, null,
								1000);
					}
					break;
				// 3 - Perfil Parceiro/Parceiro.
				case 3:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					if (codParc != null) {
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					} else {
						BigDecimal codPerfil = XMLUtils.getAttributeAsBigDecimal(criterio, "codPerfil");
						// The partner profile fallback uses lookup type 1001, while an explicit
						// partner keeps type 3.
						nuTab = ComercialUtils.getNumeroUnicoTabela(null, codPerfil, null, null, null, null, 1001);
					}
					break;
				// 4 - Parceiro.
				case 4:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, null, null, null, null, tipTabPreco);
					break;
				// 5 - Tipo de negociação.
				case 5:
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, codTipNeg, null, null, tipTabPreco);
					break;
				// 6 - Local de estoque.
				case 6:
					BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(criterio, "codLocal");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, null, null, codLocal, null, tipTabPreco);
					break;
				// 7 - Vendedor/Tipo de negociação.
				case 7:
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, null, codVend, codTipNeg, null, null, tipTabPreco);
					break;
				case 8:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					codVend = XMLUtils.getAttributeAsBigDecimal(criterio, "codVend");
					codTipNeg = XMLUtils.getAttributeAsBigDecimal(criterio, "codTipNeg");
					nuTab = ComercialUtils.getNumeroUnicoTabela(null, codParc, codVend, codTipNeg, null, null, tipTabPreco);
					break;
				// 9 - Parceiro/Empresa
				case 9:
					codParc = XMLUtils.getAttributeAsBigDecimal(criterio, "codParc");
					BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(criterio, "codEmp");
					nuTab = ComercialUtils.getNumeroUnicoTabela(codEmp, codParc, null, null, null, null, tipTabPreco);
					break;
				default:
					// Any unknown type ends the request with an error instead of returning an
					// empty context.
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00664", new IllegalArgumentException("O tipo de tabela \"" + tipTabPreco + "\" não existe!"));
			}
			// When no table fits the criteria, nothing is added to the response body, so callers
			// must accept a missing tabContext.
			if (nuTab != null) {
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT ");
				sql.append(" \t TAB.NUTAB, ");
				sql.append(" \t NTA.CODTAB, ");
				sql.append(" \t NTA.NOMETAB ");
				sql.append(" FROM TGFTAB TAB ");
				sql.append(" \t INNER JOIN TGFNTA NTA ON(NTA.CODTAB = TAB.CODTAB)");
				sql.append(" WHERE ");
				sql.append(" \t TAB.NUTAB = ?");
				PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, nuTab);
				ResultSet rs = pstm.executeQuery();
				if (rs.next()) {
					Element tabContext = new Element("tabContext");
					XMLUtils.addContentElement(tabContext, "NUTAB", rs.getObject(1));
					XMLUtils.addContentElement(tabContext, "CODTAB", rs.getObject(2));
					XMLUtils.addContentElement(tabContext, "NOMETAB", rs.getObject(3));
					ctx.getBodyElement().addContent(tabContext);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The Jape session and the JDBC session are closed separately on every path, including
			// errors, because both were opened above.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Metodo que pega os campos do produto, incluindo os campos de apresentacao
	 * das entidades referenciadas
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getCamposProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true); // seta reutilizacao de conexão
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = ctx.getRequestBody().getChild("criterio");
			boolean separarRefPorPonto = false;
			if (criterio != null) {
				separarRefPorPonto = XMLUtils.getAttributeAsBoolean(criterio, "separarRefPorPonto");
			}
			Map<String,FieldMetadata> camposProduto = DataDictionaryUtils.getFieldsMetadataByName("Produto");
			EntityDAO produtoDAO = dwfEntityFacade.getDAOInstance("Produto");
			Map references = produtoDAO.getEntity().getEntityReferences();
			Iterator ite = references.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				EntityReference ref = (EntityReference) entry.getValue();
				// References with composite keys are skipped, since the generated name holds only
				// one member.
				if (ref.getMembers().size() == 1) {
					String refName = ref.getName();
					String targetEntity = ref.getTargetEntity();
					Collection<FieldMetadata> fieldsMetadata = DataDictionaryUtils.getFieldsMetadata(targetEntity);
					
					for (FieldMetadata fieldMetadata : fieldsMetadata) {
						if (fieldMetadata.isPresentation()) {
							EntityDAO targetEntityDAO = dwfEntityFacade.getDAOInstance(targetEntity);
							String fieldName = null;
							if (separarRefPorPonto) {
								// The separator only changes the generated key: with reference
								// "Parceiro" and field "NOMEPARC" the key is "Parceiro.NOMEPARC"
								// or "Parceiro_NOMEPARC".
								fieldName = String.format("%s.%s", refName, fieldMetadata.getName());
							} else {
								fieldName = String.format("%s_%s", refName, fieldMetadata.getName());
							}
							String targetDescription = targetEntityDAO.getEntity().getDescription();
							// Quando a referencia nao tem o nome da entidade, usa a descricao da instancia
							if (!(targetEntityDAO.getEntity().getName().equals(refName))) {
								Collection<DynamicVO> instancia = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[] { refName }));
								if (!instancia.isEmpty()) {
									targetDescription = instancia.iterator().next().asString("DESCRINSTANCIA");
								}
							}
							String fieldDescription = String.format("%s [%s]", fieldMetadata.getDescription(), targetDescription);
							// This changes the description on the metadata object returned by the
							// data dictionary, so the bracketed entity name is applied directly to
							// that instance.
							fieldMetadata.setDescription(fieldDescription);
							// Own product fields win over reference fields with the same generated
							// name, so a reference presentation field never replaces a real
							// column.
							if (!camposProduto.containsKey(fieldName)) {
								camposProduto.put(fieldName, fieldMetadata);
							}
							// Only the first presentation field of each target entity is exposed,
							// one extra column per single-member reference.
							break;
						}
					}
				}
			}

			Element camposProdutoElem = new Element("campos");
			Iterator ite1 = camposProduto.entrySet().iterator();
			while (ite1.hasNext()) {
				Map.Entry entry = (Map.Entry) ite1.next();
				String fieldName = (String) entry.getKey();
				FieldMetadata entityField = (FieldMetadata) entry.getValue();
				Element campoProdutoElem = new Element("campo");
				campoProdutoElem.setAttribute("NOMECAMPO", fieldName);
				campoProdutoElem.setAttribute("DESCRICAO", entityField.getDescription());
				int sqlType = entityField.getSqlType();
				if (sqlType == Types.DECIMAL || sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL) {
					campoProdutoElem.setAttribute("TYPE", "F");
				} else if (sqlType == Types.SMALLINT || sqlType == Types.INTEGER) {
					campoProdutoElem.setAttribute("TYPE", "I");
				} else if (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) {
					campoProdutoElem.setAttribute("TYPE", "D");
				} else {
					campoProdutoElem.setAttribute("TYPE", "S");
				}
				camposProdutoElem.addContent(campoProdutoElem);
			}
			ctx.getBodyElement().addContent(camposProdutoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Metodo utilizado para pegar as caracteristicas de um produto
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getCaracteristicasProduto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(true); // seta reutilizacao de conexão
			EntityFacade dwfEntityFace = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFace.getJdbcWrapper();
			jdbc.openSession();

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The prefix scopes the per-user saved layout, so each RESOURCEID has its own
			// configuration.
			String resourceID = "ConsProdCfg:" + XMLUtils.getRequiredAttributeAsString(criterio, "RESOURCEID");
			Element caracteristicasProdElem = new Element("caracteristicasProd");
			Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
			Collection<String> camposProdBuscar = new ArrayList<String>();

			Element camposPersonal = new Element("camposPersonal");
			Map<String, FieldMetadata> metaDataCampos = null;

			// Busca por campos personalizados
			if (configuracao != null) {
				Element caracteristicasProd = configuracao.getChild("caracteristicasProd");
				if (caracteristicasProd != null) {
					String mostrarImgProd = XMLUtils.getAttributeAsString(caracteristicasProd, "mostrarImgProd");
					if (mostrarImgProd != null) {
						caracteristicasProdElem.setAttribute("mostrarImgProd", mostrarImgProd);
					}
					// When a configuration has caracteristicasProd, it is expected to also have a
					// campos child.
					Collection<Element> camposElem = caracteristicasProd.getChild("campos").getChildren();
					metaDataCampos = DataDictionaryUtils.getFieldsMetadataByName("Produto");

					Element camposPersonalElem = new Element("campos");
					for (Element campoElem : camposElem) {
						String nomeCampo = XMLUtils.getAttributeAsString(campoElem, "NOMECAMPO");
						String descrCampo = XMLUtils.getAttributeAsString(campoElem, "DESCRICAO");
						// Duplicate field names in the saved configuration are emitted and fetched
						// only once, in the order first seen.
						if (!camposProdBuscar.contains(nomeCampo)) {
							camposProdBuscar.add(nomeCampo);
							Element campoPersonal = new Element("campo");
							campoPersonal.setAttribute("NOMECAMPO", nomeCampo);

							// Verifica a descrição do campo
							FieldMetadata metaDataCampo = metaDataCampos.get(nomeCampo);
							// Description priority: data dictionary first, then the description
							// saved in the configuration, then the field name itself.
							if (metaDataCampo != null) {
								campoPersonal.setAttribute("DESCRICAO", metaDataCampo.getDescription());
								// recuperar as opções do campo
								Collection<FieldOption> opcoes = metaDataCampo.getOptions();
								if (CollectionUtils.isNotEmpty(opcoes)) {
									StringBuffer opcaoAtrr = new StringBuffer();
									Iterator<FieldOption> it = opcoes.iterator();
									while (it.hasNext()) {
										FieldOption fieldOption = it.next();
										// Options are flattened as "value=description" pairs
										// joined by commas, for example "S=Sim,N=Não", with no
										// trailing comma.
										opcaoAtrr.append(fieldOption.getValue());
										opcaoAtrr.append("=");
										opcaoAtrr.append(fieldOption.getDescription());
										if (it.hasNext()) {
											opcaoAtrr.append(",");
										}
									}
									campoPersonal.setAttribute("OPCAO", opcaoAtrr.toString());
								}
							} else if (descrCampo != null) {
								campoPersonal.setAttribute("DESCRICAO", descrCampo);
							} else {
								campoPersonal.setAttribute("DESCRICAO", nomeCampo);
							}
							camposPersonalElem.addContent(campoPersonal);
						}
					}
					camposPersonal.addContent(camposPersonalElem);
				}
			}

			/*
			 * Se a lista de campos a serem buscados estiver vazia, então adiciona
			 * um conjunto padrão de campos e add o xml dos campos no retorno
			 */
			if (camposProdBuscar.isEmpty()) {
				// The default collection is a fixed-size list from Arrays.asList; adding to
				// camposProdBuscar after this point would throw.
				camposProdBuscar = CAMPOS_CARACTERISTICA_PROD_DEFAULT;
				camposPersonal.addContent(getCamposCaracteristicasDefult());
			}

			// add os campos personalizados
			caracteristicasProdElem.addContent(camposPersonal);

			// Agora monta os dados do produto solicitado para consulta
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODPROD");
			Element produto = new Element("produto");
			// The attribute is required, so codProd is never null here in practice; an unknown
			// code gives a null prodVO, and the property probe then marks every field as not
			// found.
			if (codProd != null) {
				DynamicVO prodVO = (DynamicVO) dwfEntityFace.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
				EntityDAO prodDAO = dwfEntityFace.getDAOInstance("Produto");
				Map<String, EntityPropertyDescriptor> epds = prodDAO.getSQLProvider().getAllFieldsByName();

				// Both formatters are created per request; SimpleDateFormat is not thread-safe, so
				// it must not be shared across calls.
				DecimalFormat dFormat = new DecimalFormat("###,##0.00");
				SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
				for (String nomeCampo : camposProdBuscar) {
					Object valor = null;
					boolean campoNaoEncontrado = false;
					// Probing the property once separates "no such field" from "field exists but
					// is null"; only the first gets the not-found text, a null value is still
					// emitted as-is.
					try {
						prodVO.getProperty(nomeCampo);
					} catch (Exception ignore) {
						campoNaoEncontrado = true;
					}
					if (campoNaoEncontrado) {
						valor = "[Campo não encontrado]";
					} else {
						valor = prodVO.getProperty(nomeCampo);
						if (valor != null) {
							Class<?> type = valor.getClass();
							if (Number.class.isAssignableFrom(type)) {
								EntityPropertyDescriptor epd = epds.get(nomeCampo);
								// Every numeric value is normalized to BigDecimal here, so the
								// formatting and masks below always see the same type; a null
								// never gets this far.
								valor = prodVO.asBigDecimalOrZero(nomeCampo);
								if ("CODGRUPOPROD".equals(nomeCampo)) {
									// The group code is expanded to "code - description"; this
									// assumes the group row exists, because a missing group leaves
									// grupoVO null here.
									DynamicVO grupoVO = (DynamicVO) dwfEntityFace.findEntityByPrimaryKeyAsVO("GrupoProduto", valor);
									valor = valor + " - " + grupoVO.asString("DESCRGRUPOPROD");
								} else if ("PESOBRUTO".equals(nomeCampo) || "PESOLIQ".equals(nomeCampo)) {
									// pesos ficam com o valor sem formatacao
								} else if ("CODNAT".equals(nomeCampo)) {
									valor = MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.natureza"), valor.toString());
								} else if ("CODCENCUS".equals(nomeCampo)) {
									valor = MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado"), valor.toString());
								} else if ((epd == null) || epd.getField().getSqlType() == Types.FLOAT) {
									valor = dFormat.format(valor);
								}
							} else if (Date.class.isAssignableFrom(type)) {
								Timestamp t = prodVO.asTimestamp(nomeCampo);
								if (t != null) {
									valor = dtFormat.format(t);
								}
							} else if (String.class.isAssignableFrom(type)) {
								valor = prodVO.asString(nomeCampo);
							} else if (Clob.class.isAssignableFrom(type)) {
								char[] result = prodVO.asClob(nomeCampo);
								valor = result == null ? null : new String(result);
							} else if (char[].class.isAssignableFrom(type)) {
								valor = prodVO.asString(nomeCampo);
							}
						}
					}
					XMLUtils.addContentElement(produto, nomeCampo, valor);
				}

				/*
				 * Distribuição por segmento de grade
				 */
				StringBuffer sql = new StringBuffer();
				sql.append(" SELECT");
				sql.append(" \tGRA.CODTIPPARC,");
				sql.append(" \tTPP.DESCRTIPPARC");
				sql.append(" FROM");
				sql.append(" \tTGFGRA GRA");
				sql.append("\tINNER JOIN TGFTPP TPP ON(GRA.CODTIPPARC = TPP.CODTIPPARC)");
				sql.append(" WHERE");
				sql.append(" \tGRA.CODPROD = ?");
				// Profiles are ordered by description so the grade distribution always comes back
				// in the same, readable order.
				sql.append(" ORDER BY TPP.DESCRTIPPARC");
				PreparedStatement pstm = jdbc.getPreparedStatementForSearch(sql.toString());
				pstm.setBigDecimal(1, codProd);
				ResultSet rs = pstm.executeQuery();
				Element perfis = new Element("perfis");
				while (rs.next()) {
					Element perfil = new Element("perfil");
					// These overloads read the column named by the element name from the current
					// result row.
					XMLUtils.addContentElement(perfil, "CODTIPPARC", rs);
					XMLUtils.addContentElement(perfil, "DESCRTIPPARC", rs);
					perfis.addContent(perfil);
				}
				produto.addContent(perfis);
			}
			caracteristicasProdElem.addContent(produto);

			ctx.getBodyElement().addContent(caracteristicasProdElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
