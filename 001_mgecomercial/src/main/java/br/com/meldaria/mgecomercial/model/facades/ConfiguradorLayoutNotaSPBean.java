/*
 * Serves the note-entry layout configurator and the note-entry screen. It links and unlinks
 * operation types (TipoOperacao) to a layout and lists the fields the data dictionary offers for
 * layout building. It also lists, saves and removes layouts, and works out which layout number a
 * note should use. For the entry screen it returns a layout enriched at runtime with variables,
 * field metadata, hidden fields removed, access rules and seller restrictions. Each public method
 * reads its input from the request body and appends its result to the response body. It opens a
 * JapeSession and closes it in a finally block, and the updating methods also mark the transaction
 * for rollback when anything fails.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Session bean whose public methods are services taking a ServiceContext; the private helpers
 * below build or transform the JDOM elements those services return.
 */
public class ConfiguradorLayoutNotaSPBean implements SessionBean {

	/**
	 * Container-supplied context, kept only so the updating services can call setRollbackOnly when
	 * they fail.
	 */
	private SessionContext sessionContext;

	/**
	 * Clears NULAYOUT on every TipoOperacao listed under the desvinculo element, one child element
	 * per operation type carrying a CODTIPOPER attribute. Codes that match no record are skipped
	 * silently, and an exception at any point marks the transaction for rollback, so earlier
	 * unlinks in the same request are not committed.
	 */
	public void desvincularTops(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			// obtendo valores passados na requisição
			Element desvinculoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "desvinculo");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// obtendo tops a serem desvinculadas
			Collection<Element> listTops = desvinculoElem.getChildren();
			for (Element topElem : listTops) {
				// Child element names are not checked; any child must carry CODTIPOPER or the
				// whole request fails.
				BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(topElem, "CODTIPOPER");
				Collection<PersistentLocalEntity> topsEntity = dwfFacade.findByDynamicFinder(
						new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipOper}));
				// An empty result means the code is not registered; the request continues with the
				// next child.
				if (!topsEntity.isEmpty()) {
					PersistentLocalEntity topEntity = topsEntity.iterator().next();
					DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
					topVO.setProperty("NULAYOUT", null);
					topEntity.setValueObject((EntityVO) topVO);
				}
			}
		} catch (Exception e) {
			// Rolls back every operation type already changed in this call, keeping the unlink
			// all-or-nothing.
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Also runs when the failure happened before JapeSession.open, with hnd still null.
			JapeSession.close(hnd);
		}
	}

	/**
	 * The bean keeps no state besides the session context, so the activation, passivation and
	 * removal callbacks have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Collects, per entity instance, the fields and dictionary properties read by
	 * getCamposDisponiveis, then renders them as one entidade element with a campo child per
	 * field.
	 */
	private static class InformacoesEntidade {

		private String nome;

		/**
		 * A LinkedHashMap keeps fields in the order rows arrive, and the query sorts by
		 * CAM.DESCRCAMPO, so the emitted campo elements follow the description order.
		 */
		private LinkedHashMap<String, InformacoesEntidade.InformacoesCampo> campos;

		public InformacoesEntidade(String nome) {
			this.nome = nome;
			this.campos = new LinkedHashMap();
		}

		/**
		 * The query yields one row per field and property name, so the same field arrives several
		 * times. The first row creates the InformacoesCampo with its PERMITEPADRAO value, and
		 * later rows only add properties. Example: rows (CODPARC, S, requerido, S) and (CODPARC,
		 * S, readOnly, S) produce a single field with permitePadrao=S, requerido=S and readOnly=S.
		 */
		private void addInfo(String nomeCampo, String permitePadrao, String nomePropCampo, String valorPropCampo) {
			InformacoesEntidade.InformacoesCampo ic = (InformacoesEntidade.InformacoesCampo) this.campos.get(nomeCampo);
			if (ic == null) {
				ic = new InformacoesEntidade.InformacoesCampo(nomeCampo, permitePadrao);
				this.campos.put(nomeCampo, ic);
			}

			ic.addInfo(nomePropCampo, valorPropCampo);
		}

		/**
		 * Resolves each collected field against the DAO's field map, emits its campo element, and,
		 * when requested, follows the field's search relationship to add the target entity's
		 * presentation field right after it. Any field missing from the database metadata aborts
		 * the whole response.
		 */
		private Element buildElement(EntityFacade dwfFacade, boolean incluirCamposApresentacaoFK, String tipMov)
				throws Exception {
			EntityDAO entityDAO = dwfFacade.getDAOInstance(this.nome);
			Element e = new Element("entidade");
			e.setAttribute("nome", this.nome);
			e.setAttribute("descricao", entityDAO.getEntity().getDescription());
			Map fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();

			Iterator it = this.campos.values().iterator();

			while (it.hasNext()) {
				InformacoesEntidade.InformacoesCampo campo = (InformacoesEntidade.InformacoesCampo) it.next();
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) fieldsByName.get(campo.nome);
				// A dictionary field with no database counterpart stops the request instead of
				// emitting an incomplete campo element.
				if (epd == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00539",
							new MGEModelException("O campo '" + this.nome + "->" + campo.nome
									+ "' não foi encontrado no banco de dados."));
				}

				e.addContent(campo.buildElement(this.nome, epd, tipMov));
				String descrCampo;
				// Presentation fields are added only for fields that have a search relationship
				// whose target entity declares a presentation field.
				if (incluirCamposApresentacaoFK) {
					EntityReference er = DataDictionaryUtils.getSearchRelationship(this.nome, epd, dwfFacade);
					if (er != null) {
						String targetEntity = er.getTargetEntity();
						EntityDAO targetDAO = dwfFacade.getDAOInstance(targetEntity);
						String campoApresentacao = targetDAO.getEntity().getPresentationFieldName();
						if (campoApresentacao != null) {
							EntityPropertyDescriptor apresentacaoEPD = (EntityPropertyDescriptor) targetDAO
									.getSQLProvider().getAllFieldsByName().get(campoApresentacao);
							descrCampo = er.getDescription();
							// The relationship's own description takes precedence; the target
							// entity description is the fallback.
							String descricaoEntidade = descrCampo != null ? descrCampo
									: targetDAO.getEntity().getDescription();
							// The single-letter movement code is found by substring search, so C,
							// O and E relabel the seller field's entity as Comprador.
							if ("CODVEND".equals(campo.nome) && tipMov != null && "C-O-E".indexOf(tipMov) > -1) {
								descricaoEntidade = "Comprador";
							}

							descrCampo = apresentacaoEPD.getField().getDescription();
							// Appends the entity description unless the field description already
							// ends with it, comparing trimmed and upper-cased. Example: "Nome"
							// with entity "Parceiro" becomes "Nome Parceiro", while "Nome
							// Parceiro" is left as is.
							if (!descrCampo.toUpperCase().trim().endsWith(descricaoEntidade.toUpperCase().trim())) {
								descrCampo = descrCampo + ' ' + descricaoEntidade;
							}

							// Built with no properties, so it is visible, has no permitePadrao
							// attribute, and takes its requiredness from column metadata. Its
							// entidade attribute carries the relationship name, not the target
							// entity name.
							InformacoesEntidade.InformacoesCampo icApresentacao = new InformacoesEntidade.InformacoesCampo(
									campoApresentacao);
							e.addContent(
									icApresentacao.buildElement(er.getName(), descrCampo, apresentacaoEPD, null));
						}
					}
				}
			}

			return e;
		}

		/**
		 * Holds one field's name and the properties read for it, and renders them as a campo
		 * element.
		 */
		private static class InformacoesCampo {
			private String nome;
			/**
			 * Keys are the TDDPCO property names selected by the query (requerido, readOnly,
			 * visivel, labelParam, APP_PROFILE) plus permitePadrao.
			 */
			private Map<String, String> propriedades;

			private InformacoesCampo(String nome) {
				this(nome, (String) null);
			}

			/**
			 * PERMITEPADRAO is stored under the same map as the other properties so buildElement
			 * can read it uniformly; a null value adds no entry.
			 */
			private InformacoesCampo(String nome, String propPermitePadrao) {
				this.nome = nome;
				this.propriedades = new HashMap();
				if (propPermitePadrao != null) {
					this.propriedades.put("permitePadrao", propPermitePadrao);
				}

			}

			/**
			 * Rows with no matching property come from the LEFT JOIN with a null name; ignoring
			 * them still leaves the field registered.
			 */
			private void addInfo(String nomeProp, String valorProp) {
				if (nomeProp != null) {
					this.propriedades.put(nomeProp, valorProp);
				}
			}

			private Element buildElement(String nomeEntidade, EntityPropertyDescriptor epd, String tipMov) {
				return this.buildElement(nomeEntidade, (String) null, epd, tipMov);
			}

			/**
			 * Works out the label in this order: the given description, then Comprador for the
			 * seller field in C, O or E movements, then a labelParam parameter value, which
			 * replaces whatever came before. When no label remains, the dictionary description is
			 * used.
			 */
			private Element buildElement(String nomeEntidade, String description, EntityPropertyDescriptor epd,
					String tipMov) {
				EntityField entityField = epd.getField();
				Element e = new Element("campo");
				String nome = entityField.getName();
				e.setAttribute("entidade", nomeEntidade);
				e.setAttribute("nome", nome);
				if ("CODVEND".equals(nome) && tipMov != null && "C-O-E".indexOf(tipMov) > -1) {
					description = "Comprador";
				}

				String paramDescription;
				if (this.propriedades.get("labelParam") != null) {
					MGECoreParameter params = new MGECoreParameter();

					paramDescription = (String) params.getParameter((String) this.propriedades.get("labelParam"), 2, 0);
					// An empty parameter value becomes null, so the label falls back to the
					// dictionary description and not to a blank text.
					description = StringUtils.getEmptyAsNull(paramDescription);
				}

				e.setAttribute("descricao", description == null ? entityField.getDescription() : description);
				// Fields are visible unless the property is explicitly N; a missing property
				// counts as visible.
				if ("N".equals(this.propriedades.get("visivel"))) {
					e.setAttribute("visivel", "false");
				} else {
					e.setAttribute("visivel", "true");
				}

				// Only S marks the field read-only; the attribute is omitted otherwise rather than
				// set to false.
				if ("S".equals(this.propriedades.get("readOnly"))) {
					e.setAttribute("readOnlySistema", "true");
				}

				if ("N".equals(this.propriedades.get("permitePadrao"))) {
					e.setAttribute("permitePadrao", "false");
				}

				// An explicit requerido property wins. Otherwise a column is required only when it
				// is not nullable, has no default and is not auto-numbered. Example: a NOT NULL
				// column with default 'N' is not required.
				boolean required = false;
				if (this.propriedades.containsKey("requerido")) {
					required = "S".equals(this.propriedades.get("requerido"));
				} else {
					DBColumnMetadata columnMetadata = epd.getColumnMetadata();
					if (columnMetadata != null) {
						required = !columnMetadata.isNullable() && columnMetadata.getDefaultValue() == null
								&& !epd.isAutoNumber();
					}
				}

				e.setAttribute("requeridoSistema", required ? "true" : "false");
				return e;
			}
		}
	}

	/**
	 * Returns the fixed value and label pairs the data dictionary defines for a field. The entity
	 * instance name from the request is first translated into its table name through TDDINS.
	 */
	public void getOpcoesByFieldName(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null; // Controla a abertura e fechamento da sessao
		JdbcWrapper jdbc = null; // Controla a conexao com o banco
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// obtendo parâmetros passados na requisição
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String fieldName = XMLUtils.getAttributeAsString(params, "fieldName");
			String entityName = XMLUtils.getAttributeAsString(params, "entityName");

			NativeSql queryOpc = new NativeSql(jdbc); // Inicia uma consulta nativa Sql
			queryOpc.appendSql(" SELECT VALOR, OPCAO ");
			queryOpc.appendSql(" FROM TDDCAM CAM INNER JOIN TDDOPC OPC ON OPC.NUCAMPO = CAM.NUCAMPO ");
			queryOpc.appendSql(" WHERE CAM.NOMECAMPO = :NOMECAMPO AND ");
			queryOpc.appendSql(" CAM.NOMETAB = (SELECT NOMETAB ");
			queryOpc.appendSql(" \t\t\t    FROM TDDINS INS ");
			queryOpc.appendSql("  \t\t\t\tWHERE INS.NOMEINSTANCIA = :NOMEINSTANCIA) ");
			queryOpc.setNamedParameter("NOMECAMPO", fieldName);
			queryOpc.setNamedParameter("NOMEINSTANCIA", entityName);

			// dados que queremos retornar para o usuario
			Element opcoesElem = new Element("opcoes");
			ResultSet rsOpc = queryOpc.executeQuery();
			boolean isFirst = true;
			// The blank first option is added only when at least one option exists, so a field
			// without options yields an empty opcoes element.
			while (rsOpc.next()) {
				if (isFirst) {
					opcoesElem.addContent(new Element("opcao").setAttribute("valor", "").setAttribute("label", ""));
					isFirst = false;
				}

				Element opc = new Element("opcao");
				opc.setAttribute("valor", rsOpc.getString(1));
				opc.setAttribute("label", rsOpc.getString(2));
				opcoesElem.addContent(opc);
			}

			ctx.getBodyElement().addContent(opcoesElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// fecha conexoes do metodo
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists, for each entity instance in the request, the dictionary fields a layout may use, with
	 * their properties. Rows are filtered by system parameters, profile visibility and movement
	 * type, and are then grouped per entity by InformacoesEntidade.
	 */
	public void getCamposDisponiveis(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			ArrayList<String> entidades = new ArrayList<>();
			NativeSql nativeSql = new NativeSql(jdbc);
			StringBuffer bufParams = new StringBuffer();
			Element rootElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "entidades");
			String tipMov = XMLUtils.getAttributeAsString(rootElement, "tipMov");
			// Builds one placeholder per requested entity and adds the parameters in the same
			// order. Example: three entidade children produce "?,?,?" bound to the three names in
			// request order.
			for (Object entidade : rootElement.getChildren()) {

				String nomeEntidade = XMLUtils.getRequiredAttributeAsString((Element) entidade, "nome");
				entidades.add(nomeEntidade);

				if (bufParams.length() > 0) {
					bufParams.append(",");
				}

				bufParams.append("?");
				nativeSql.addParameter(nomeEntidade);
			}

			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql("  INS.NOMEINSTANCIA, ");
			nativeSql.appendSql("  CAM.NOMECAMPO, ");
			nativeSql.appendSql("  CAM.PERMITEPADRAO, ");
			nativeSql.appendSql("  PCO.NOME, ");
			nativeSql.appendSql("  PCO.VALOR, ");
			nativeSql.appendSql("  CAM.DESCRCAMPO, ");
			nativeSql.appendSql("  CAM.NUCAMPO ");
			nativeSql.appendSql(" FROM ");
			nativeSql.appendSql("  TDDINS INS ");
			// The LEFT JOIN on TDDPCO keeps fields without any of the five properties, giving one
			// row per field with NOME and VALOR null. Fields with several properties give one row
			// per property.
			nativeSql.appendSql("  RIGHT JOIN TDDCAM CAM ON(CAM.NOMETAB = INS.NOMETAB) ");
			nativeSql.appendSql(
					"  LEFT JOIN TDDPCO PCO ON(PCO.NUCAMPO = CAM.NUCAMPO AND PCO.NOME IN ('requerido','readOnly','visivel', 'labelParam', 'APP_PROFILE')) ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql("  NOMEINSTANCIA IN ( ");
			nativeSql.appendSql(bufParams.toString());
			nativeSql.appendSql(" ) ");
			// These fields are never offered for layouts.
			nativeSql.appendSql(" AND NOMECAMPO NOT IN ('DHTIPOPER','DTALTER','DHTIPVENDA') ");
			nativeSql.appendSql(" ORDER BY ");
			nativeSql.appendSql("  CAM.DESCRCAMPO ");

			Map<String, ConfiguradorLayoutNotaSPBean.InformacoesEntidade> info = new HashMap<>();
			ResultSet rs = nativeSql.executeQuery();
			// Parameters are read once before the loop rather than for each row.
			boolean usaImportacaoPedidoKia = MGECoreParameter.getParameterAsBoolean("com.usa.importacao.pedido.kia");
			boolean utilStatusLote = MGECoreParameter.getParameterAsBoolean("com.usa.status.lote");
			boolean utilPlanCesta = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");
			boolean stIpiEmbutidoComoDescontoItem = MGECoreParameter
					.getParameterAsBoolean("st.ipi.embutido.desconto.item");

			while (rs.next()) {
				String entityName = rs.getString("NOMEINSTANCIA");
				ConfiguradorLayoutNotaSPBean.InformacoesEntidade entidade = (ConfiguradorLayoutNotaSPBean.InformacoesEntidade) info
						.get(entityName);
				// The entity is registered before the skip checks, so an entity whose rows are all
				// skipped still produces an entidade element with no fields.
				if (entidade == null) {
					entidade = new ConfiguradorLayoutNotaSPBean.InformacoesEntidade(entityName);
					info.put(entityName, entidade);
				}

				// Skips the row when its property is visivel=N, when the profile hides the field,
				// or when feature parameters are off: import fields without the import parameter,
				// MODENTREGA without basket planning, STATUSLOTE or QTDVOL of ItemNota without lot
				// status, VLRTOTLIQREF without the embedded IPI parameter. DTINICIO is skipped for
				// any given tipMov outside P, O, C, J and Q; a null tipMov keeps it.
				if ("visivel".equals(StringUtils.getEmptyAsNull(rs.getString("NOME")))
						&& "N".equals(StringUtils.getEmptyAsNull(rs.getString("VALOR")))
						|| !ApplicationProfileManager.getInstance().isFieldVisible(rs.getBigDecimal("NUCAMPO"), null)
						|| !usaImportacaoPedidoKia && "CODTPD-CODVTP".indexOf(rs.getString("NOMECAMPO")) > -1
						|| !utilPlanCesta && "MODENTREGA".indexOf(rs.getString("NOMECAMPO")) > -1 || tipMov != null
								&& "P-O-C-J-Q".indexOf(tipMov) < 0 && "DTINICIO".indexOf(rs.getString("NOMECAMPO")) > -1
						|| "ItemNota".equals(entityName) && !utilStatusLote && ("STATUSLOTE"
								.indexOf(rs.getString("NOMECAMPO")) > -1 || "QTDVOL".indexOf(rs.getString("NOMECAMPO")) > -1)
						|| "ItemNota".equals(entityName) && !stIpiEmbutidoComoDescontoItem
								&& "VLRTOTLIQREF".equals(rs.getString("NOMECAMPO"))) {
					continue;
				}

				entidade.addInfo(rs.getString("NOMECAMPO"), rs.getString("PERMITEPADRAO"), rs.getString("NOME"),
						rs.getString("VALOR"));
			}

			// info is a HashMap, so entidade elements do not necessarily follow the order of the
			// request.
			Element entidadesElem = new Element("entidades");
			Iterator it = info.values().iterator();

			while (it.hasNext()) {
				ConfiguradorLayoutNotaSPBean.InformacoesEntidade infoEntidade = (ConfiguradorLayoutNotaSPBean.InformacoesEntidade) it
						.next();
				entidadesElem.addContent(infoEntidade.buildElement(dwfFacade,
						XMLUtils.getAttributeAsBoolean(rootElement, "incluirCamposApresentacaoFK"), tipMov));
			}

			ctx.getBodyElement().addContent(entidadesElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns every LayoutNota of the requested module. When the modulo attribute is missing, the
	 * finder runs with a null parameter.
	 */
	public void getLayoutsNota(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal modulo = XMLUtils.getAttributeAsBigDecimal(param, "modulo");

			FinderWrapper finder = new FinderWrapper("LayoutNota", " MODULO = ? ", new Object[] { modulo });
			Collection<DynamicVO> layoutsNota = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

			Element layoutsNotaElem = new Element("layoutsNota");
			Iterator it = layoutsNota.iterator();

			while (it.hasNext()) {
				DynamicVO layoutNotaVO = (DynamicVO) it.next();
				layoutsNotaElem.addContent(this.buildLayoutNota(layoutNotaVO));
			}

			ctx.getBodyElement().addContent(layoutsNotaElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the full layout the note-entry screen needs. It loads the layout, rejects layouts
	 * without fields or grids, and computes user and partner variables. It then enriches every
	 * field from the data dictionary and detaches the hidden ones. Finally it appends access
	 * rights per movement type and any seller restriction filter.
	 */
	public void getMetadadosCentralNota(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();
			// The session is opened here because the NFC-e partner query below runs on this
			// wrapper.
			jdbc.openSession();

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal nuLayout = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuLayout");
			String tipMov = XMLUtils.getAttributeAsString(notaElem, "tipMov");
			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			// A negative number loads a built-in template; other numbers load the stored layout.
			Element layoutNotaElem = getLayout(nuLayout, null);
			// Valida se o layout retornado contém ao menos um campo ou uma grade
			if (!verificaSeLayoutPossuiCampos(layoutNotaElem.getChildren()))
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00540",
						new IllegalArgumentException("O layout: \"" + nuLayout + " - "
								+ XMLUtils.getAttributeAsString(layoutNotaElem, "description")
								+ "\" não possui nenhum campo e nenhuma grade."));

			AuthenticationInfo ai = (AuthenticationInfo) (AuthenticationInfo) ctx.getAutentication();

			BigDecimal codigoUsuarioLogado = ai.getUserID();

			BigDecimal codContato = ai.getCodContato();

			BigDecimal codParc = ai.getCodParc();

			// Zero when there is no user value object or its CODPARC is null; the variable below
			// then turns zero into null.
			BigDecimal codParcUsuLogado = ai.getUsuVO() != null
					? BigDecimalUtil.getValueOrZero(ai.getUsuVO().getCODPARC()) : BigDecimal.ZERO;

			boolean ehContato = codContato != null;

			layoutNotaElem.setAttribute("usuarioLogadoEhContato", String.valueOf(ehContato));

			DynamicVO usuarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { codigoUsuarioLogado });

			Map variaveis = new HashMap();
			variaveis.put("usuario", codigoUsuarioLogado);

			variaveis.put("usuario.codparc", codParc);

			variaveis.put("usuario.logado.codparc", codParcUsuLogado.intValue() == 0 ? null : codParcUsuLogado);

			variaveis.put("usuario.codcontato", codContato);

			BigDecimal vendUsuLogado = ComercialUtils.getVendedorUsuLogado(codigoUsuarioLogado);

			// The logged user's seller is offered as a default only when a movement type is known
			// and the seller type suits it, as checked by canUseVendedorUsuarioLogado.
			if ((vendUsuLogado != null) && (StringUtils.isNotEmpty(tipMov))
					&& (canUseVendedorUsuarioLogado(vendUsuLogado, tipMov))) {
				variaveis.put("usuario.vendedor", ComercialUtils.getVendedorUsuLogado(codigoUsuarioLogado));
			} else {
				variaveis.put("usuario.vendedor", null);
			}

			variaveis.put("usuario.empresa", usuarioVO.asBigDecimal("CODEMP"));

			// A user without a default cost center gets zero rather than no value.
			variaveis.put("usuario.centroresultado",
					usuarioVO.asBigDecimal("CODCENCUSPAD") == null ? BigDecimal.ZERO
							: usuarioVO.asBigDecimal("CODCENCUSPAD"));
			DynamicVO parceiroVO;
			// Partner lookup failures are ignored, so parceiro.gruposautorizacao is simply absent
			// when the partner is not found.
			if (codParc != null) {
				try {
					parceiroVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							new Object[] { codParc });
					variaveis.put("parceiro.gruposautorizacao", parceiroVO.asString("GRUPOAUTOR"));
				} catch (FinderException ignored) {
				}
			}
			NativeSql parceirosPadraoNFCe = new NativeSql(jdbc);

			parceirosPadraoNFCe
					.appendSql("SELECT CODEMP, CODPARCNFCE FROM TGFEMP WHERE nullValue(CODPARCNFCE, 0) > 0");

			ResultSet rsetParceirosPadraoNFCe = parceirosPadraoNFCe.executeQuery();

			while (rsetParceirosPadraoNFCe.next()) {
				variaveis.put("parceiro.padrao.nfce.empresa." + rsetParceirosPadraoNFCe.getInt("CODEMP"),
						Integer.valueOf(rsetParceirosPadraoNFCe.getInt("CODPARCNFCE")));
			}

			rsetParceirosPadraoNFCe.close();

			Element variaveisElem = new Element("variaveis");
			Iterator ite = variaveis.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				Element varElement = new Element("variavel");
				XMLUtils.setAttibuteValue(varElement, "nome", entry.getKey());
				// Variables whose value is null still produce a variavel element, but without a
				// valor attribute.
				if (entry.getValue() != null) {
					XMLUtils.setAttibuteValue(varElement, "valor", entry.getValue());
				}
				variaveisElem.addContent(varElement);
			}

			layoutNotaElem.addContent(variaveisElem);

			Collection<Element> camposNaoVisualizaveis = new ArrayList();

			// A new metadata cache is passed, so dictionary metadata is loaded at most once per
			// entity during this request. The movement type comes from the root attribute that
			// getLayout sets for stored layouts.
			adicionaInformacoesRunTime(layoutNotaElem, camposNaoVisualizaveis, variaveis, new HashMap(),
					layoutNotaElem.getAttributeValue("tipMov"));
			// Hidden fields are only collected during the recursive walk and detached afterwards,
			// so the child lists being iterated are not modified while the walk is in progress.
			ite = camposNaoVisualizaveis.iterator();

			while (ite.hasNext()) {
				Element campo = (Element) ite.next();
				campo.detach();
			}

			layoutNotaElem.addContent(buildAcessosTiposMovimento(codigoUsuarioLogado, ehPedidoWeb));

			Element restricaoVendedor = restringirParceiros(codigoUsuarioLogado);

			if (restricaoVendedor != null) {
				layoutNotaElem.addContent(restricaoVendedor);
			}

			ctx.getBodyElement().addContent(layoutNotaElem);
		} catch (Exception e) {

			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns a restricaoVendedor element holding a finder expression that limits partners to the
	 * user's restricted sellers or to partners without a seller. It returns null when the user has
	 * no restriction. Example: sellers 5 and 7 yield "(this.CODVEND IN (5,7) OR this.CODVEND = 0
	 * OR this.CODVEND IS NULL)".
	 */
	private Element restringirParceiros(BigDecimal codigoUsuarioLogado) throws MGEModelException {
		SessionHandle hnd = null;
		String filtro = null;
		Element restricaoVendedor = null;
		try {
			hnd = JapeSession.open();
			// Opens its own session, with the finder row limit set to -1 for the seller lookup.
			hnd.setFindersMaxRows(-1);
			Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codigoUsuarioLogado);
			if (!vendedores.isEmpty()) {
				restricaoVendedor = new Element("restricaoVendedor");

				for (BigDecimal vendedor : vendedores) {
					// The first seller opens the IN list without a leading comma; later sellers
					// are appended after a comma.
					if (filtro == null) {
						filtro = "(this.CODVEND IN (";
						filtro = filtro + vendedor;

						continue;
					}

					filtro += ("," + vendedor);
				}

				if (filtro != null) {
					filtro += ") OR this.CODVEND = 0 OR this.CODVEND IS NULL)";
				}

				XMLUtils.addContentElement(restricaoVendedor, "filtro", filtro);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return restricaoVendedor;
	}

	/**
	 * Purchase-side movements (O, C or E, found by substring search) accept only a seller of type
	 * C. Every other movement accepts any seller type except C. Example: tipMov V with TIPVEND C
	 * returns false.
	 */
	private boolean canUseVendedorUsuarioLogado(BigDecimal codVend, String tipMov) throws Exception {
		DynamicVO vendedorVo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Vendedor", codVend);

		if ("O-C-E".indexOf(tipMov) > -1) {
			if ("C".equals(vendedorVo.asString("TIPVEND"))) {
				return true;
			}
		} else if (!"C".equals(vendedorVo.asString("TIPVEND"))) {
			return true;
		}

		return false;
	}

	/**
	 * Works out which layout number a note uses, from a note number, an operation type or a
	 * movement type. A layout stored on the operation type is used first, provided it exists in
	 * the same module. Otherwise the module's default layout for the movement type is used, and
	 * failing that the built-in template number. The response also carries the effective movement
	 * type and whether the note follows a fiscal coupon.
	 */
	public void getNuLayout(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");
			BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElem, "nuNota");
			BigDecimal tipOper = XMLUtils.getAttributeAsBigDecimal(notaElem, "tipOper");
			boolean ehNotaDeCte = XMLUtils.getContentChildAsBoolean(notaElem, "isCte");
			String tipMov = XMLUtils.getAttributeAsString(notaElem, "tipMov");
			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(notaElem, "ehPedidoWeb");
			// The web order screen uses module 1; every other caller uses module 0.
			BigDecimal modulo = ehPedidoWeb ? BigDecimal.ONE : BigDecimal.ZERO;

			if (tipMov == null && tipOper == null && nuNota == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00541", new Exception(
						"Erro interno. É necessário informar TIPMOV, ou NUNOTA ou TIPOPER para buscar o layout."));
			}

			XMLUtils.getAttributeAsString(notaElem, "descrGrupo");

			BigDecimal nuLayout = null;
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO;
			DynamicVO topVO;
			Collection c;
			// Stored layouts are looked up only when no movement type is given. With tipMov
			// present, the code goes straight to the default or built-in layout.
			if (tipMov == null) {
				if (nuNota != null) {
					cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					// Both values are read through the note's TipoOperacao relationship.
					nuLayout = cabVO.asBigDecimal("TipoOperacao.NULAYOUT");
					tipMov = cabVO.asString("TipoOperacao.TIPMOV");
				} else if (tipOper != null) {
					FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
							new Object[] { tipOper });
					c = dwf.findByDynamicFinderAsVO(finder);
					if (c.isEmpty()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00542",
								new Exception("Erro interno. Top não encontrado no cadastro: " + tipOper));
					}

					topVO = (DynamicVO) c.iterator().next();
					if (topVO.asBigDecimal("NULAYOUT") != null) {
						nuLayout = topVO.asBigDecimal("NULAYOUT");
					}

					tipMov = topVO.asString("TIPMOV");
					// A sale operation type configured for CT-e is treated as CT-e, which later
					// selects the A layout.
					if (!ehNotaDeCte && "V".equals(tipMov) && CTeUtils.ehCTeNaTop(topVO)) {
						ehNotaDeCte = true;
					}
				}

				// A layout linked to the operation type but belonging to another module, or no
				// longer existing, is discarded so the fallback below applies.
				if (nuLayout != null) {
					FinderWrapper finder = new FinderWrapper("LayoutNota", "this.NULAYOUT = ? AND MODULO = ?",
							new Object[] { nuLayout, modulo });
					c = dwf.findByDynamicFinderAsVO(finder);
					if (c.isEmpty()) {
						nuLayout = null;
					}
				}
			}

			String resolvedTipMov = null;
			// Fallback: the module's default layout for the movement type, with CT-e notes mapped
			// to A, and otherwise the negative built-in number from Modelos. Example: tipMov P
			// with no default layout in the module resolves to -5.
			if (nuLayout == null) {
				boolean ehCTe = false;
				if (ehNotaDeCte) {
					ehCTe = true;
				} else if (nuNota != null) {
					cabVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					topVO = cabVO.asDymamicVO("TipoOperacao");
					ehCTe = CTeUtils.ehCTeNaTop(topVO);
				}

				resolvedTipMov = tipMov;
				if (ehCTe) {
					resolvedTipMov = "A";
				}

				FinderWrapper finderLay = new FinderWrapper("LayoutNota",
						"this.TIPMOV = ? AND this.PADRAO = 'S' AND MODULO = ? ",
						new Object[] { resolvedTipMov, modulo });
				c = dwf.findByDynamicFinderAsVO(finderLay);
				if (!c.isEmpty()) {
					nuLayout = ((DynamicVO) c.iterator().next()).asBigDecimal("NULAYOUT");
				} else {
					nuLayout = ConfiguradorLayoutNotaSPBean.Modelos.getNuLayout(resolvedTipMov);
				}
			}

			// A null here means no default layout and no built-in template exist for the movement
			// type; H has no template and gets its own message.
			if (nuLayout == null) {
				if ("H".equals(tipMov)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00779",
							new IllegalArgumentException(
									"Ainda não é suportado o lançamento manual de CT-e de Terceiros pelo Portal de Compras. Por favor, utilize o Portal de Importação de XML."));
				} else {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00543",
							new IllegalArgumentException(
									"Erro interno: Não foi possível determinar o número do layout.\nTIPMOV=" + tipMov
											+ "\nNUNOTA=" + nuNota + "\n TIPOPER=" + tipOper));
				}
			} else {
				// Counts origin notes of nuNota, linked through TGFVAR, that are fiscal coupons by
				// series CF or by operation-type flag. The operation type must match the version
				// recorded on the origin note.
				boolean acompanhamentoCupom = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)",
						"TGFCAB C, TGFVAR V, TGFTOP T",
						"C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')",
						new Object[] { nuNota })).intValue() > 0;
				Element resultElem = new Element("nota");
				resultElem.setAttribute("nuLayout", nuLayout.toString());
				// resolvedTipMov is set only by the fallback path, where CT-e may have turned it
				// into A; otherwise the original movement type is returned.
				resultElem.setAttribute("tipMov", resolvedTipMov != null ? resolvedTipMov : tipMov);
				resultElem.setAttribute("acompanhamentoCupom", acompanhamentoCupom ? "S" : "N");
				ctx.getBodyElement().addContent(resultElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Lists operation types not linked to any layout as disponiveis, filtered by movement type.
	 * When a layout number is given it also lists the operation types already linked to it as
	 * selecionadas.
	 */
	public void getTops(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			// obtendo valores passados na requisição
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(criterio, "NULAYOUT");
			String tipMov = XMLUtils.getAttributeAsString(criterio, "TIPMOV");
			boolean utilizaCheckout = XMLUtils.getAttributeAsBoolean(criterio, "utilizaCheckout");
			boolean isCte = "A".equals(tipMov);
			boolean ehPedidoWeb = XMLUtils.getAttributeAsBoolean(criterio, "ehPedidoWeb");
			DynamicVO topVO;
			Iterator it;

			// obtendo top ainda não vinculadas
			Collection<Object> params = new ArrayList();
			StringBuffer where = new StringBuffer();
			where.append("this.NULAYOUT IS NULL ");
			if (tipMov != null) {
				// Web orders offer only P operation types, and CT-e (tipMov A) offers V types with
				// document models 8, 57 or 67. Any other movement offers its own type. Without
				// tipMov no type or checkout filter applies.
				if (ehPedidoWeb) {
					where.append(" AND this.TIPMOV = 'P' ");
				} else if (isCte) {
					where.append(" AND this.TIPMOV = 'V' ");
					where.append(" AND (this.CODMODDOC = 8 OR this.CODMODDOC = 57 OR this.CODMODDOC = 67) ");
				} else {
					where.append(" AND this.TIPMOV = ?");
					params.add(tipMov);
				}
				// com checkout, somente os modelos 55 e 65
				if (utilizaCheckout) {
					where.append(" AND this.CODMODDOC IN (55, 65) ");
				}

			}
			FinderWrapper finder = new FinderWrapper("TipoOperacao", where.toString(), params.toArray());
			Collection<DynamicVO> topsDisponiveisVO = dwfFacade.findByDynamicFinderAsVO(finder);
			// construindo xml
			Element topsDisponiveisElem = new Element("disponiveis");
			for (it = topsDisponiveisVO.iterator(); it.hasNext();) {
				topVO = (DynamicVO) it.next();
				Element topElem = new Element("top");
				XMLUtils.addContentElement(topElem, "CODTIPOPER", topVO.getProperty("CODTIPOPER"));
				XMLUtils.addContentElement(topElem, "DESCROPER", topVO.getProperty("DESCROPER"));
				topsDisponiveisElem.addContent(topElem);
			}
			ctx.getBodyElement().addContent(topsDisponiveisElem);

			// obtendo top que foram selecionadas
			if (nuLayout != null) {
				params = new ArrayList();
				where = new StringBuffer();
				where.append("this.NULAYOUT = ?");
				params.add(nuLayout);
				finder = new FinderWrapper("TipoOperacao", where.toString(), params.toArray());
				Collection<DynamicVO> topsSelecionadasVO = dwfFacade.findByDynamicFinderAsVO(finder);
				// construindo xml
				Element topsSelecionadasElem = new Element("selecionadas");

				for (it = topsSelecionadasVO.iterator(); it.hasNext();) {
					topVO = (DynamicVO) it.next();
					Element topElem = new Element("top");
					XMLUtils.addContentElement(topElem, "CODTIPOPER", topVO.getProperty("CODTIPOPER"));
					XMLUtils.addContentElement(topElem, "DESCROPER", topVO.getProperty("DESCROPER"));
					topsSelecionadasElem.addContent(topElem);
				}

				ctx.getBodyElement().addContent(topsSelecionadasElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes the layout by its NULAYOUT; a failure marks the transaction for rollback. Operation
	 * types referencing the layout are not touched here.
	 */
	public void removerLayout(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			Element layoutNota = XMLUtils.getRequiredChild(ctx.getRequestBody(), "layoutNota");
			BigDecimal nuLayout = XMLUtils.getRequiredAttributeAsBigDecimal(layoutNota, "NULAYOUT");
			hnd = JapeSession.open();
			EntityFacadeFactory.getDWFFacade().removeEntity("LayoutNota", new Object[] { nuLayout });
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Updates the layout when NULAYOUT matches an existing record; otherwise creates one, using
	 * the given number or none. Submitted layout XML is first renumbered by
	 * setOrderFieldsItensLayout, and its date-time placeholder is filled with the save time. The
	 * stored record is returned in the buildLayoutNota format.
	 */
	public void salvarLayout(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {

			Element layoutNota = XMLUtils.getRequiredChild(ctx.getRequestBody(), "layoutNota");
			BigDecimal nuLayout = XMLUtils.getContentChildAsBigDecimal(layoutNota, "NULAYOUT");
			String tipMovimento = XMLUtils.getContentChildAsString(layoutNota, "TIPMOV");
			String padrao = XMLUtils.getContentChildAsString(layoutNota, "PADRAO");
			String descricao = XMLUtils.getContentChildAsString(layoutNota, "DESCRICAO");
			String sourceLayout = XMLUtils.getContentChildAsString(layoutNota, "LAYOUT");
			String modeloLayoutBase = XMLUtils.getContentChildAsString(layoutNota, "LAYOUTBASE");
			BigDecimal modulo = XMLUtils.getContentChildAsBigDecimal(layoutNota, "MODULO");
			String usarCheckoutProduto = XMLUtils.getContentChildAsString(layoutNota, "USARCHECKOUTPROD");
			// TIPREC is stored as an empty string unless product checkout is S.
			String tipRecebimento = "";
			if ("S".equals(usarCheckoutProduto)) {
				tipRecebimento = XMLUtils.getContentChildAsString(layoutNota, "TIPREC");
			}
			if (sourceLayout != null) {
				sourceLayout = this.setOrderFieldsItensLayout(sourceLayout);
			}
			// Example: a layout containing ${current.date.time} saved at 14:05:09 on the first of
			// March is stored with "01/03/... 14:05:09" in the "dd/MM/yyyy HH:mm:ss" format.
			if (sourceLayout != null && sourceLayout.indexOf("${current.date.time}") > -1) {
				SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				String currentDateTime = dfDate.format(new Date(System.currentTimeMillis()));
				sourceLayout = sourceLayout.replaceAll("\\$\\{current\\.date\\.time\\}", currentDateTime);
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			PersistentLocalEntity layoutNotaEntity = null;

			// A number that matches no record is not an error; a new record is created with that
			// number.
			if (nuLayout != null) {
				try {
					layoutNotaEntity = dwfFacade.findEntityByPrimaryKey("LayoutNota", new Object[] { nuLayout });
				} catch (FinderException ignored) {
				}
			}

			DynamicVO layoutVO;
			if (layoutNotaEntity != null) {
				layoutVO = (DynamicVO) layoutNotaEntity.getValueObject();
				layoutVO.setProperty("TIPMOV", tipMovimento);
				layoutVO.setProperty("PADRAO", padrao);
				layoutVO.setProperty("DESCRICAO", descricao);
				layoutVO.setProperty("LAYOUT", sourceLayout != null ? sourceLayout.toCharArray() : null);
				layoutVO.setProperty("MODULO", modulo);
				layoutVO.setProperty("USARCHECKOUTPROD", usarCheckoutProduto);
				layoutVO.setProperty("TIPREC", tipRecebimento);
				layoutNotaEntity.setValueObject((EntityVO) layoutVO);
			} else {
				layoutVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LayoutNota");
				layoutVO.setProperty("NULAYOUT", nuLayout);
				layoutVO.setProperty("TIPMOV", tipMovimento);
				layoutVO.setProperty("PADRAO", padrao);
				layoutVO.setProperty("DESCRICAO", descricao);
				layoutVO.setProperty("MODULO", modulo);
				layoutVO.setProperty("USARCHECKOUTPROD", usarCheckoutProduto);
				layoutVO.setProperty("TIPREC", tipRecebimento);
				// A new layout based on a model takes its XML from the built-in template and
				// ignores any submitted LAYOUT. The CKP model also forces product checkout on.
				if (modeloLayoutBase != null) {
					if ("CKP".equals(modeloLayoutBase)) {
						layoutVO.setProperty("USARCHECKOUTPROD", "S");
					}
					// getLayout is called without a number here, so parameter-driven reference
					// columns are not added to the saved template.
					layoutVO.setProperty("LAYOUT",
							XMLUtils.elementToString(getLayout(null, modeloLayoutBase)).toCharArray());
				} else {
					layoutVO.setProperty("LAYOUT", sourceLayout != null ? sourceLayout.toCharArray() : null);
				}
				layoutNotaEntity = dwfFacade.createEntity("LayoutNota", (EntityVO) layoutVO);
			}
			// The response is built from the entity's current value object, after the update or
			// creation.
			ctx.getBodyElement()
					.addContent(this.buildLayoutNota((DynamicVO) layoutNotaEntity.getValueObject()));
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Numbers the fields of each section inside layout/painel/painel/painel with an order
	 * attribute that restarts at 1 per section. Children of a formulario element are numbered in
	 * place of the formulario itself. Example: a section with campo A, formulario {campo B, campo
	 * C}, campo D gives A=1, B=2, C=3, D=4. When the third panel is missing, the input is returned
	 * unchanged.
	 */
	private String setOrderFieldsItensLayout(String sourceLayout) throws Exception {
		Document doc = XMLUtils.buildDocumentFromString(sourceLayout);
		Element layout = doc.getRootElement();
		Element mainPanel = XMLUtils.getChild(layout, "painel");
		Element headerPanel = XMLUtils.getChild(mainPanel, "painel");
		Element notePanel = XMLUtils.getChild(headerPanel, "painel");
		if (notePanel == null) {
			return sourceLayout;
		}

		for (Object contentNote : notePanel.getContent()) {
			if (contentNote instanceof Element) {
				Element noteElement = (Element) contentNote;
				if (noteElement != null) {
					int order = 0;
					for (Object contentItem : noteElement.getContent()) {
						if (contentItem instanceof Element) {
							Element fieldElement = (Element) contentItem;
							if (fieldElement != null) {
								if ("formulario".equals(fieldElement.getName())) {
									for (Object contentForm : fieldElement.getContent()) {
										if (contentForm instanceof Element) {
											Element formElement = (Element) contentForm;
											order++;
											XMLUtils.addAttributeElement(formElement, "order", order);
										}
									}
								} else {
									order++;
									XMLUtils.addAttributeElement(fieldElement, "order", order);
								}
							}
						}
					}
				}
			}
		}
		// The layout is serialized again as UTF-8 text, so a renumbered layout is stored in that
		// form.
		return XMLUtils.getXMLString(layout, "UTF-8");
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

	/**
	 * Sets NULAYOUT on each listed operation type. Any operation type that already has a layout,
	 * including this same one, fails the request, and the rollback undoes the links made earlier
	 * in the call. Unknown codes are skipped.
	 */
	public void vincularTops(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			// obtendo valores passados na requisição
			Element vinculoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "vinculo");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// A missing NULAYOUT attribute yields null, so the listed operation types stay without
			// a layout.
			BigDecimal nuLayout = XMLUtils.getAttributeAsBigDecimal(vinculoElem, "NULAYOUT");

			// obtendo tops a serem vinculadas
			Collection<Element> listTops = vinculoElem.getChildren();
			for (Element topElem : listTops) {
				BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(topElem, "CODTIPOPER");
				Collection<PersistentLocalEntity> topsEntity = dwfFacade.findByDynamicFinder(
						new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipOper}));
				if (!topsEntity.isEmpty()) {
					PersistentLocalEntity topEntity = topsEntity.iterator().next();
					DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
					if (topVO.getProperty("NULAYOUT") == null) {
						topVO.setProperty("NULAYOUT", nuLayout);
						topEntity.setValueObject((EntityVO) topVO);
					} else {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00544",
								new IllegalStateException("A TOP \"" + topVO.getProperty("CODTIPOPER") + " - "
										+ topVO.getProperty("DESCROPER") + "\" já está vinculada ao layout \""
										+ topVO.getProperty("NULAYOUT") + " - "
										+ topVO.getProperty("LayoutNota.DESCRICAO") + "\"."));
					}
				}
			}
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Decides whether a layout field stays visible and, if so, decorates its element from
	 * dictionary metadata: UI type, label, requiredness, editability, key, size, type, decimals,
	 * options or search settings. Hidden fields are added to camposNaoVisualizaveis, usually with
	 * an early return, so checks further down apply only to fields still visible.
	 */
	private void adicionaInformacoesCampo(Element node, Collection camposNaoVisualizaveis, Map metadataByEntity,
			String tipMov) throws Exception {
		String entidade = XMLUtils.getAttributeAsString(node, "entidade");
		String nomeCampo = XMLUtils.getAttributeAsString(node, "nome");
		// Rules and metadata use the parent entity name, so instances derived from an entity share
		// its rules.
		entidade = DataDictionaryUtils.getNomeEntidadePai(entidade);
		// Transfers (tipMov T) never show the sale type field.
		if ("CODTIPVENDA".equals(nomeCampo) && "T".equals(tipMov)) {
			camposNaoVisualizaveis.add(node);
			return;
		}

		if (("Financeiro".equals(entidade)) && ("NOSSONUM".equals(nomeCampo))) {
			boolean centralNossonum = ((Boolean) MGECoreParameter.getParameter("com.permite.nossonum.centrais"))
					.booleanValue();
			if (!(centralNossonum)) {
				camposNaoVisualizaveis.add(node);
				return;
			}
		}
		if (("CabecalhoNota".equals(entidade)) && ("DTREMRET".equals(nomeCampo))&& !MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
			camposNaoVisualizaveis.add(node);
		}

		// NUNOTA is shown only on the header entity.
		if ((!("CabecalhoNota".equals(entidade))) && ("NUNOTA".equals(nomeCampo))) {
			camposNaoVisualizaveis.add(node);
			return;
		}
		if(("ItemNota".equals(entidade)) && ("NUMEROOS".equals(nomeCampo))) {
			if (!MGECoreParameter.getParameterAsBoolean("mge.cotacao.usa.numero.os.requisicao")) {
				camposNaoVisualizaveis.add(node);
				return;
			}
		}
		// License rules apply only when the licensing service is present. Field names are matched
		// by substring search against the dash-joined lists.
		if (MGEUtils.isSasPresent()) {
			Map licences = SASComm.getLicensedProducts();

			if ("STATUSNFSE-NULOTENFSE".indexOf(nomeCampo) > -1) {
				if (!(licences.containsKey(SASUtil.JIVA_NFS_E)) && !(licences.containsKey(SASUtil.JIVA_NFS_E_W))
						&& !(licences.containsKey(SASUtil.NOTA_FISCAL_DE_SERVICO_ELETRONICA_G))
						&& !(licences.containsKey(SASUtil.NOTA_FISCAL_DE_SERVICO_ELETRONICA_W))) {
					camposNaoVisualizaveis.add(node);
				}
			}

			if ("STATUSNFE-NUMALEATORIO-NUMPROTOC-DHPROTOC-NULOTENFE".indexOf(nomeCampo) > -1) {
				if (!(licences.containsKey(SASUtil.NOTA_FISCAL_ELETRONICA_W)) && !(licences.containsKey(SASUtil.NOTA_FISCAL_ELETRONICA_G))
						&& !(licences.containsKey(SASUtil.JIVA_NF_E)) && !(licences.containsKey(SASUtil.JIVA_NF_E_W))) {
					camposNaoVisualizaveis.add(node);
				}
			}

			// In this profile CODPROJ is always hidden, and CODCENCUS is hidden unless the profile
			// reports that product license.
			if (ApplicationProfileManager.getInstance().isJivaW()) {
				if (("CODCENCUS".equals(nomeCampo))
						&& (!(ApplicationProfileManager.getInstance().isSasLicensedProduct("20444")))) {
					camposNaoVisualizaveis.add(node);
				}

				if (("CODPROJ".equals(nomeCampo))) {
					camposNaoVisualizaveis.add(node);
				}
			}

		}

		if (!MGECoreParameter.getParameterAsBoolean("com.usa.importacao.pedido.kia")
				&& "CODTPD-CODVTP".indexOf(nomeCampo) > -1) {
			camposNaoVisualizaveis.add(node);
		}

		// metadataByEntity is a per-request cache: the first field of an entity loads and indexes
		// its metadata by field name, and later fields reuse it.
		Map fieldsMetadataByName = null;
		if (metadataByEntity.containsKey(entidade)) {
			fieldsMetadataByName = (Map) metadataByEntity.get(entidade);
		} else {
			fieldsMetadataByName = ReflectUtils
					.buildMapFromCollection(DataDictionaryUtils.getFieldsMetadata(entidade), new ReflectUtils.KeyBuilder() {
						public Object build(Object item) {
							return ((FieldMetadata) item).getName();
						}
					});
			metadataByEntity.put(entidade, fieldsMetadataByName);
		}

		// Layout fields unknown to the data dictionary are hidden rather than rejected.
		if (!(fieldsMetadataByName.containsKey(nomeCampo))) {
			camposNaoVisualizaveis.add(node);
			return;
		}

		FieldMetadata fieldMetadata = (FieldMetadata) fieldsMetadataByName.get(nomeCampo);
		String propriedadeVisivel = fieldMetadata.getProperty("visivel");

		if ("N".equals(propriedadeVisivel)) {
			camposNaoVisualizaveis.add(node);
			return;
		}

		if ("IRFRETIDO".equals(fieldMetadata.getName())&& !MGECoreParameter.getParameterAsBoolean("com.tem.funrural")) {
			camposNaoVisualizaveis.add(node);
			return;
		}

		String propriedadeUiType = fieldMetadata.getProperty("UIType");
		if (propriedadeUiType != null) {
			XMLUtils.setAttibuteValue(node, "uiType", propriedadeUiType);
		}

		if (!(ApplicationProfileManager.getInstance().isFieldVisible(fieldMetadata.getId(), fieldMetadata))) {
			camposNaoVisualizaveis.add(node);
			return;
		}
		// The compensation field is shown only when the movement type requires compensation
		// warnings. In purchases its default label becomes Valor do débito.
		if (("VLRCOMPENSACAO".equals(fieldMetadata.getName()))) {
			if (!CompensacaoDevolucaoHelper.getAvisarCompensacao(tipMov)) {
				camposNaoVisualizaveis.add(node);
				return;
			}
			if (XMLUtils.getAttributeAsString(node, "descricao") == null) {
				if ((tipMov != null) && (ComercialUtils.ehCompra(tipMov))) {
					XMLUtils.setAttibuteValue(node, "descricao", "Valor do débito");
				} else {
					XMLUtils.setAttibuteValue(node, "descricao", fieldMetadata.getDescription());
				}
			}
		}

		// Labels are filled only when the layout did not define one, so a descricao in the layout
		// always wins.
		if (XMLUtils.getAttributeAsString(node, "descricao") == null) {
			if (("CODVEND".equals(fieldMetadata.getName())) && (tipMov != null) && ("O-C-E".indexOf(tipMov) > -1)) {
				XMLUtils.setAttibuteValue(node, "descricao", "Comprador");
			} else if (("VLRINSS".equals(fieldMetadata.getName()))
					&& (MGECoreParameter.getParameterAsBoolean("com.tem.funrural"))) {
				XMLUtils.setAttibuteValue(node, "descricao", "Vlr. Funrural");
			} else if (("BASEINSS".equals(fieldMetadata.getName()))
					&& (MGECoreParameter.getParameterAsBoolean("com.tem.funrural"))) {
				XMLUtils.setAttibuteValue(node, "descricao", "Base Funrural");
			} else if ("IRFRETIDO".equals(fieldMetadata.getName())
					&& MGECoreParameter.getParameterAsBoolean("com.tem.funrural")) {
				XMLUtils.setAttibuteValue(node, "descricao", "Funrural Retido?");
			} else {
				XMLUtils.setAttibuteValue(node, "descricao", fieldMetadata.getDescription());
			}
		}

		// Like the label, requerido and editavel from the layout are kept and only missing values
		// are filled.
		if (XMLUtils.getAttributeAsString(node, "requerido") == null) {
			XMLUtils.setAttibuteValue(node, "requerido", fieldMetadata.isRequired());
		}

		if (XMLUtils.getAttributeAsString(node, "editavel") == null) {
			boolean systemReadOnly = "S".equals(fieldMetadata.getProperty("readOnly"));
			XMLUtils.setAttibuteValue(node, "editavel", systemReadOnly ? "false" : "true");
		}

		if (fieldMetadata.isPrimaryKey()) {
			XMLUtils.setAttibuteValue(node, "primaryKey", "true");
		}

		if (fieldMetadata.getSize() > 0) {
			XMLUtils.setAttibuteValue(node, "tamanho", fieldMetadata.getSize());
		}

		if (fieldMetadata.getProperty("UIGroupName") != null) {
			XMLUtils.setAttibuteValue(node, "groupName", fieldMetadata.getProperty("UIGroupName"));
		}

		XMLUtils.setAttibuteValue(node, "tipo", fieldMetadata.getUserType());

		if (fieldMetadata.getProperty("nuCasasDecimais") != null) {
			XMLUtils.setAttibuteValue(node, "nuCasasDecimais", fieldMetadata.getProperty("nuCasasDecimais"));
		}

		// Fields with fixed options get an opcao child per option and are not treated as searches,
		// even if the metadata also marks them as search fields.
		Collection options = fieldMetadata.getOptions();

		if ((options != null) && (options.size() > 0)) {
			Iterator ite = options.iterator();
			while (ite.hasNext()) {
				FieldOption opcao = (FieldOption) ite.next();
				Element opcaoElem = new Element("opcao");
				opcaoElem.setAttribute("valor", opcao.getValue());
				opcaoElem.setAttribute("descricao", opcao.getDescription());
				node.addContent(opcaoElem);
			}
		} else if (fieldMetadata.isSearch()) {
			XMLUtils.setAttibuteValue(node, "pesquisa", "true");

			SearchMetadata searchMetadata = fieldMetadata.getSearchMetadata();

			String campoDestino = StringUtils.getEmptyAsNull(searchMetadata.getTargetField());

			XMLUtils.setAttibuteValue(node, "campoDestino", campoDestino);

			XMLUtils.setAttibuteValue(node, "entidadeDestino", searchMetadata.getTargetEntity());

			XMLUtils.setAttibuteValue(node, "nomeRelacionamento", searchMetadata.getRelationshipName());

			XMLUtils.setAttibuteValue(node, "campoApresentacao", searchMetadata.getDescriptionField());

			XMLUtils.setAttibuteValue(node, "formCriteria", searchMetadata.getFormCriteria());

			Collection camposExtras = searchMetadata.getExtraFields();

			// Extra relationship fields are joined with commas. Example: CODEMP and CODPARC give
			// "CODEMP,CODPARC".
			if ((camposExtras != null) && (camposExtras.size() > 0)) {
				StringBuffer camposExtrasStrBuf = new StringBuffer();

				Iterator ite = camposExtras.iterator();
				while (ite.hasNext()) {
					if (camposExtrasStrBuf.length() > 0) {
						camposExtrasStrBuf.append(",");
					}
					camposExtrasStrBuf.append((String) ite.next());
				}

				XMLUtils.setAttibuteValue(node, "criteriosRelacionamento", camposExtrasStrBuf.toString());
			}
		}

		// A read-only field in the dictionary ends up not editable even when the layout itself set
		// editavel to true.
		String propReadOnly = fieldMetadata.getProperty("readOnly");
		if ("S".equals(propReadOnly)) {
			XMLUtils.setAttibuteValue(node, "editavel", "false");
		}
	}

	/**
	 * Walks the layout tree depth first. A defaults element is handed to processaValoresPadrao and
	 * its subtree is not walked. Each campo element is decorated before its own children are
	 * walked.
	 */
	private void adicionaInformacoesRunTime(Element node, Collection camposNaoVisualizaveis, Map vars,
			Map metadataByEntity, String tipMov) throws Exception {
		if ("defaults".equals(node.getName())) {
			processaValoresPadrao(node, vars);
		} else {
			if ("campo".equals(node.getName())) {
				adicionaInformacoesCampo(node, camposNaoVisualizaveis, metadataByEntity, tipMov);
			}

			Iterator<Element> ite = node.getChildren().iterator();
			while (ite.hasNext())
				adicionaInformacoesRunTime((Element) ite.next(), camposNaoVisualizaveis, vars, metadataByEntity, tipMov);
		}
	}

	/**
	 * Returns the acessos element. User 0 is flagged as isSup with no per-type detail. Other users
	 * get one tipMov element per movement type that has at least one access item, each with acesso
	 * children marked S or N. Web orders use the web movement type list.
	 */
	private Element buildAcessosTiposMovimento(BigDecimal codUsu, boolean ehPedidoWeb) throws Exception {
		Element acessos = new Element("acessos");

		if (codUsu.intValue() == 0) {
			acessos.setAttribute("isSup", "S");
		} else {
			Collection<ComercialUtils.TipoMovimentoAccess> tipsMovAcess = null;

			if (ehPedidoWeb) {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWebWithAcess(codUsu);
			} else {
				tipsMovAcess = ComercialUtils.getTiposMovimentoWithAcess(codUsu);
			}

			Iterator ite = tipsMovAcess.iterator();
			while (ite.hasNext()) {
				ComercialUtils.TipoMovimentoAccess tipMovAcess = (ComercialUtils.TipoMovimentoAccess) ite.next();
				ComercialUtils.TipoMovimento tipMov = tipMovAcess.getTipoMovimento();

				MGEAuthorizationManager.MGEResourceAuthorization auth = tipMovAcess.getAuthorization();
				if ((auth != null) && (auth.itensAcesso.size() > 0)) {
					Element acessoTipMov = new Element("tipMov");
					acessoTipMov.setAttribute("codigo", tipMov.getCodigo());
					Iterator ite2 = tipMovAcess.getAuthorization().itensAcesso.entrySet().iterator();
					while (ite2.hasNext()) {
						Map.Entry entry = (Map.Entry) ite2.next();
						String siglaAcesso = (String) entry.getKey();
						Element acesso = new Element("acesso");
						acesso.setAttribute("acao", siglaAcesso);
						acesso.setAttribute("autorizado",
								tipMovAcess.getAuthorization().hasAuthorization(siglaAcesso) ? "S" : "N");
						acessoTipMov.addContent(acesso);
					}

					acessos.addContent(acessoTipMov);
				}
			}
		}
		return acessos;
	}

	/**
	 * Converts a LayoutNota record into the element returned by getLayoutsNota and salvarLayout,
	 * with one child per column; LAYOUT is included only when present.
	 */
	private Element buildLayoutNota(DynamicVO layoutNotaVO) throws Exception {
		Element layoutNotaElem = new Element("layoutNota");
		XMLUtils.addContentElement(layoutNotaElem, "NULAYOUT", layoutNotaVO.getProperty("NULAYOUT"));
		XMLUtils.addContentElement(layoutNotaElem, "DESCRICAO", layoutNotaVO.getProperty("DESCRICAO"));
		XMLUtils.addContentElement(layoutNotaElem, "TIPMOV", layoutNotaVO.getProperty("TIPMOV"));
		XMLUtils.addContentElement(layoutNotaElem, "PADRAO", layoutNotaVO.getProperty("PADRAO"));

		XMLUtils.addContentElement(layoutNotaElem, "MODULO", layoutNotaVO.getProperty("MODULO"));
		XMLUtils.addContentElement(layoutNotaElem, "USARCHECKOUTPROD", layoutNotaVO.getProperty("USARCHECKOUTPROD"));

		char[] sourceLayoutNotaInChar = (char[]) layoutNotaVO.getProperty("LAYOUT");
		if (sourceLayoutNotaInChar != null) {
			String sourceLayoutNota = new String(sourceLayoutNotaInChar);
			// The stored characters are encoded as ISO-8859-1 bytes and decoded again with the
			// platform default charset before being returned.
			XMLUtils.addContentElement(layoutNotaElem, "LAYOUT", new String(sourceLayoutNota.getBytes("ISO-8859-1")));
		}
		XMLUtils.addContentElement(layoutNotaElem, "TIPREC", layoutNotaVO.getProperty("TIPREC"));
		return layoutNotaElem;
	}

	/**
	 * Loads a layout as a detached root element. A model key or a negative number reads a bundled
	 * template resource; any other number reads the stored LayoutNota XML and stamps its movement
	 * type on the root. When loading by number, parameter-driven reference columns are inserted
	 * into the item grid, and the description attribute is always set.
	 */
	private Element getLayout(BigDecimal nuLayout, String layoutModelo) throws Exception {
		SAXBuilder saxBuilder = new SAXBuilder();
		// impede a resolucao de entidades externas no XML do layout
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		String layoutDescription = null;
		Document doc;
		// Negative numbers are the built-in template numbers registered in Modelos; for example -8
		// resolves to the sale template.
		if ((layoutModelo != null) || (nuLayout.intValue() < 0)) {
			String arquivoModelo = layoutModelo == null ? ConfiguradorLayoutNotaSPBean.Modelos.getModelo(nuLayout)
					: ConfiguradorLayoutNotaSPBean.Modelos.getModelo(layoutModelo);
			if (arquivoModelo == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00546", new MGEModelException(
						"Erro interno: Não foi possível determinar um Layout padrão."));
			}
			InputStream inputStream = getClass().getResourceAsStream(arquivoModelo);
			if (inputStream == null)
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00547",
						new MGEModelException("Erro interno: Layout padrão para o modelo : " + layoutModelo
								+ "não foi localizado."));

			doc = saxBuilder.build(inputStream);

			layoutDescription = "Layout Padrão";
		} else {
			DynamicVO layoutNota = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("LayoutNota", new Object[] { nuLayout });
			char[] layout = (char[]) layoutNota.getProperty("LAYOUT");
			if (layout == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00545", new IllegalStateException(
						"Erro interno: O registro localizado no banco não contém informações de layout."));
			}

			doc = saxBuilder.build(new InputSource(new CharArrayReader(layout)));

			// Only stored layouts get the tipMov root attribute that getMetadadosCentralNota later
			// reads.
			doc.getRootElement().setAttribute("tipMov", layoutNota.asString("TIPMOV"));

			layoutDescription = layoutNota.asString("DESCRICAO");
		}

		Element layoutElem = doc.getRootElement();
		// Detaching lets the root be added to the response or serialized without its parsed
		// Document, since a JDOM element can have only one parent.
		layoutElem.detach();

		if (nuLayout != null) {
			addCamposParametrosInRunTime(layoutElem);
		}

		XMLUtils.setAttibuteValue(layoutElem, "description", layoutDescription);

		return layoutElem;
	}

	/**
	 * Inserts product reference columns at the start of the ItemNota grid according to two
	 * parameters. Searching by reference (1 or 2) enables it. Then 0 adds both REFFORN and
	 * REFERENCIA, 1 only REFERENCIA and 2 only REFFORN. Because each column goes to index 0,
	 * setting 0 ends with REFERENCIA first, then REFFORN.
	 */
	private void addCamposParametrosInRunTime(Element layoutElem) throws Exception {
		int pesquisarPorReferencia = ((BigDecimal) MGECoreParameter
				.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
		int mostrarQualReferencia = ((BigDecimal) MGECoreParameter.getParameter("com.mostrar.qual.referencia"))
				.intValue();

		if ((pesquisarPorReferencia == 1) || (pesquisarPorReferencia == 2)) {
			Element gradeItens = (Element) XMLUtils.SimpleXPath.selectSingleNode(layoutElem, "//grade",
					new XMLUtils.SimpleXPath.Filter() {
						public boolean accept(Element elem) {
							String entidade = XMLUtils.getAttributeAsString(elem, "entidade");
							return "ItemNota".equals(entidade);
						}
					});
			// A grid with no children is left untouched.
			if ((gradeItens != null) && (gradeItens.getChildren().size() > 0))
				if (mostrarQualReferencia == 0) {
					addCampoGrade(gradeItens, "ItemNota", "REFFORN");

					addCampoGrade(gradeItens, "ItemNota", "REFERENCIA");
				} else if (mostrarQualReferencia == 1) {
					addCampoGrade(gradeItens, "ItemNota", "REFERENCIA");
				} else if (mostrarQualReferencia == 2) {
					addCampoGrade(gradeItens, "ItemNota", "REFFORN");
				}
		}
	}

	/**
	 * Puts the field first in the grid, but only when createIfNotExists produced a new element.
	 */
	private void addCampoGrade(Element grade, String instancia, String campo) throws Exception {
		Element campoRefElem = createIfNotExists(grade, instancia, campo);
		if (campoRefElem != null)
			grade.addContent(0, campoRefElem);
	}

	/**
	 * Returns a new, unattached campo element for the entity and field, or null when the grid
	 * already has a campo with both attributes equal, which prevents duplicate columns.
	 */
	private Element createIfNotExists(Element grade, final String instancia, final String campo) throws Exception {
		Element campoElem = null;

		Element campoFind = (Element) XMLUtils.SimpleXPath.selectSingleNode(grade, "campo",
				new XMLUtils.SimpleXPath.Filter() {
					public boolean accept(Element elem) {
						String nomeCampo = XMLUtils.getAttributeAsString(elem, "nome");
						String nomeEntidade = XMLUtils.getAttributeAsString(elem, "entidade");
						if ((campo.equals(nomeCampo)) && (instancia.equals(nomeEntidade))) {
							return true;
						}
						return false;
					}
				});
		if (campoFind == null) {
			campoElem = new Element("campo");
			XMLUtils.setAttibuteValue(campoElem, "nome", campo);
			XMLUtils.setAttibuteValue(campoElem, "entidade", instancia);
		}
		return campoElem;
	}

	/**
	 * Replaces variable expressions in default values with the value computed in
	 * getMetadadosCentralNota. The expression text loses its first two characters and its last
	 * one, so "${usuario}" becomes "usuario" and is looked up in vars. Names not in vars leave the
	 * expression text as it was.
	 */
	private void processaValoresPadrao(Element defaultsElem, Map vars) throws Exception {
		List<Element> campos = defaultsElem.getChildren("campo");
		for (Element campoElem : campos) {
			Element expressaoElem = campoElem.getChild("expressao");
			if ((expressaoElem != null)
					&& ("variavel".equals(XMLUtils.getAttributeAsString(expressaoElem, "tipo")))) {
				String nomeVariavel = XMLUtils.getContentAsString(expressaoElem);
				if ((nomeVariavel != null) && (nomeVariavel.length() > 1)) {
					nomeVariavel = nomeVariavel.substring(2, nomeVariavel.length() - 1);
				}
				if (vars.containsKey(nomeVariavel))
					XMLUtils.setText(expressaoElem, vars.get(nomeVariavel));
			}
		}
	}

	/**
	 * Depth-first search that returns true at the first campo or grade element at any depth. An
	 * empty list, or a tree with neither, returns false.
	 */
	private boolean verificaSeLayoutPossuiCampos(List<Element> children) throws Exception {
		for (Element ch : children) {
			if ("campo".equals(ch.getName())) {
				return true;
			}
			if ("grade".equals(ch.getName())) {
				return true;
			}

			if (verificaSeLayoutPossuiCampos(ch.getChildren())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Registry of built-in layout templates, linking a key (a movement type code or a model name
	 * such as EPI or CKP) to a negative layout number and to a resource file.
	 */
	private static class Modelos {
		private static final Map<String, String> DEFAULT_FILE_LAYOUT = new HashMap();
		private static final Map<String, BigDecimal> CHAVE_NU_LAYOUT = new HashMap();
		private static final Map<BigDecimal, String> NU_CHAVE_LAYOUT = new HashMap();

		private static final String TEMPLATE_PATH = "/br/com/meldaria/mgecomercial/model/centrais/resources/";

		/**
		 * Fills all three maps at once, keeping the key, number and file lookups consistent for
		 * each registration.
		 */
		private static void putModeloPadrao(String chave, BigDecimal nuLayout, String nomeArquivo) {
			DEFAULT_FILE_LAYOUT.put(chave, nomeArquivo);
			NU_CHAVE_LAYOUT.put(nuLayout, chave);
			CHAVE_NU_LAYOUT.put(chave, nuLayout);
		}

		private static String getChave(BigDecimal nuLayout) {
			return (String) NU_CHAVE_LAYOUT.get(nuLayout);
		}

		private static String getModelo(String chave) {
			return (String) DEFAULT_FILE_LAYOUT.get(chave);
		}

		private static String getModelo(BigDecimal nuLayout) {
			return (String) DEFAULT_FILE_LAYOUT.get(getChave(nuLayout));
		}

		private static BigDecimal getNuLayout(String chave) {
			return (BigDecimal) CHAVE_NU_LAYOUT.get(chave);
		}

		static {
			// Registers the templates. The later keys N, 8, 1, 2, 3 and 4 reuse -8 and -9, so the
			// number-to-key map ends with -8 pointing to N and -9 to 4. Those keys share the same
			// files, so a lookup by number still reaches the sale or purchase template.
			putModeloPadrao("T", BigDecimalUtil.valueOf(-1L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutTransferencia.xml");
			putModeloPadrao("L", BigDecimalUtil.valueOf(-2L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutDevolucaoRequisicao.xml");
			putModeloPadrao("D", BigDecimalUtil.valueOf(-3L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutDevolucaoVenda.xml");
			putModeloPadrao("J", BigDecimalUtil.valueOf(-4L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutPedidoRequisicao.xml");
			putModeloPadrao("P", BigDecimalUtil.valueOf(-5L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutPedidoVenda.xml");
			putModeloPadrao("Q", BigDecimalUtil.valueOf(-6L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutRequisicao.xml");
			putModeloPadrao("EPI", BigDecimalUtil.valueOf(-7L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutRequisicaoEPI.xml");
			putModeloPadrao("V", BigDecimalUtil.valueOf(-8L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutVenda.xml");
			putModeloPadrao("C", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");
			putModeloPadrao("O", BigDecimalUtil.valueOf(-10L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutPedidoCompra.xml");
			putModeloPadrao("E", BigDecimalUtil.valueOf(-11L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutDevolucaoCompra.xml");
			putModeloPadrao("A", BigDecimalUtil.valueOf(-12L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutConhecimentoTransporte.xml");
			putModeloPadrao("F", BigDecimalUtil.valueOf(-13L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutProducao.xml");
			putModeloPadrao("CKP", BigDecimalUtil.valueOf(-14L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCheckoutProduto.xml");

			putModeloPadrao("N", BigDecimalUtil.valueOf(-8L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutVenda.xml");
			putModeloPadrao("8", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");
			putModeloPadrao("1", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");

			putModeloPadrao("2", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");

			putModeloPadrao("3", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");

			putModeloPadrao("4", BigDecimalUtil.valueOf(-9L),
					"/br/com/meldaria/mgecomercial/model/centrais/resources/layoutCompra.xml");
		}
	}
}
