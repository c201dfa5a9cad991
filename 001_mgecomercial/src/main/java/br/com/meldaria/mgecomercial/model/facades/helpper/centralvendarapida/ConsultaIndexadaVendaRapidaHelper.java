/*
 * Reads and saves which product fields feed the quick-sale product tokens, always under config
 * code 0. getMetadadosConfigToken builds a config XML with the columns offered from Produto,
 * ModeloVeiculo and ClassificacaoProduto. If any exist, it also adds the columns already chosen,
 * in relevance order. saveConfigToken reads the old configuration and makes sure the config row
 * exists. It then replaces that row's field rows with those parsed from the given XML, re-queues
 * every product for tokenization when the choice changed or a reprocess was asked for, and
 * refreshes the token generator job.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.TokenProdutoVRScheduledAction;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.CampoToken;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.TokenProduto;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ConsultaIndexadaVendaRapidaHelper {
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Entities whose fields are offered as token columns; only Produto keeps plain field
	 * descriptions.
	 */
	private static final String[] entities = new String[] { "Produto", "ModeloVeiculo", "ClassificacaoProduto" };

	/**
	 * Column names passed to getAllFields for each entity's DAO.
	 */
	private static final String[] colunasPadrao = new String[] { "DESCRMODVEI", "DESCRICAO", "DESCRPROD",
	        "CARACTERISTICAS", "COMPLDESC", "DESCRPRODNFE", "MARCA", "MODOAPLIC", "OBSETIQUETA", "REFFORN",
	        "REFERENCIA" };

	public Element getMetadadosConfigToken() throws Exception {
		Element configToken = new Element("config");
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			configToken.addContent(this.getColunasDisponiveis());

			Element colunasSelecionadas = this.getColunasSelecionadas();

			if (colunasSelecionadas != null) {
				configToken.addContent(colunasSelecionadas);
			}

		} catch (Exception e) {
			// Rethrows any failure as a model exception; the session is still closed in finally.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return configToken;
	}

	private Element getColunasDisponiveis() throws Exception {
		Element colunasDisponiveis = new Element("colunasDisponiveis");
		for (String entityName : entities) {
			EntityDAO dao = dwfFacade.getDAOInstance(entityName);
			Map<String, EntityPropertyDescriptor> fields = getFieldsProperty(dao);
			Iterator<Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
			while (it.hasNext()) {
				// buildColuna advances the iterator itself, so it must take exactly one entry per
				// pass of this loop.
				Element coluna = this.buildColuna(it, entityName, dao.getEntity().getDescription());
				if (coluna != null)
					colunasDisponiveis.addContent(coluna);
			}
		}
		return colunasDisponiveis;
	}

	private Map<String, EntityPropertyDescriptor> getFieldsProperty(EntityDAO dao) throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new HashMap<String, EntityPropertyDescriptor>();
		// Additional fields go in first, so a standard field with the same name replaces them. The
		// result is a HashMap, so the order of columns in the XML is not fixed.
		if (dao.getSQLProvider().getAllFieldsAdditional() != null) {
			fields.putAll(dao.getSQLProvider().getAllFieldsAdditional());
		}
		fields.putAll(dao.getSQLProvider().getAllFields(colunasPadrao));
		return fields;
	}

	private Element buildColuna(Iterator<Entry<String, EntityPropertyDescriptor>> it, String entityName,
			String entityDescription) throws Exception {
		Element coluna = null;
		Entry<String, EntityPropertyDescriptor> entry = it.next();
		EntityPropertyDescriptor epd = entry.getValue();
		EntityField ef = epd.getField();
		FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, ef.getName());
		// Offered only when the field has data dictionary metadata, no fixed option list and is
		// not transient; other fields yield null, which the caller skips.
		if (ef != null && fm != null && CollectionUtils.isEmpty(fm.getOptions()) && !ef.isTransient()) {
			// For other entities the entity description is appended, so a field described 'X' in
			// an entity described 'Y' reads 'X (Y)'.
			String description = entityName.equals("Produto") ? ef.getDescription()
					: ef.getDescription() + " (" + entityDescription + ")";
			coluna = new Element("coluna");
			XMLUtils.addAttributeElement(coluna, "name", ef.getName());
			XMLUtils.addAttributeElement(coluna, "description", description);
			XMLUtils.addAttributeElement(coluna, "entityPath", entityName);
		}
		return coluna;
	}

	private Element getColunasSelecionadas() throws Exception {
		Collection<DynamicVO> fields = this.getCamposTokenProduto();
		// Returns null rather than an empty element when no field row is found, so the caller
		// leaves the section out.
		if (fields != null && fields.size() > 0) {
			Element colunasSelecionadas = new Element("colunasSelecionadas");
			for (DynamicVO vo : fields) {
				String entidade = vo.asString("ENTIDADE");
				// Rows with an empty CAMPO are left out; a field without metadata uses its own
				// name as its description.
				String field = StringUtils.getEmptyAsNull(vo.asString("CAMPO"));
				if (field != null) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, field);
					Element coluna = new Element("coluna");
					XMLUtils.addAttributeElement(coluna, "name", field);
					XMLUtils.addAttributeElement(coluna, "description", fm != null ? fm.getDescription() : field);
					XMLUtils.addAttributeElement(coluna, "entityPath", entidade);
					colunasSelecionadas.addContent(coluna);
				}
			}
			return colunasSelecionadas;
		}
		return null;
	}

	private Collection<DynamicVO> getCamposTokenProduto() throws Exception {
		Collection<DynamicVO> fields = null;
		try {
			// The configuration always lives under code 0; its field rows come back highest
			// relevance first.
			DynamicVO configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoTokenProdutoVR",
					new Object[] { BigDecimal.ZERO });
			FinderWrapper finder = new FinderWrapper("CamposTokenProdutoVR", "this.CODCFG = ?",
					new Object[] { configVO.asBigDecimal("CODCFG") });
			finder.setOrderBy("this.RELEVANCIA DESC");
			fields = dwfFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception e) {
			// Se der exception na busca dos campo token, consideramos como não existir
			// nenhum.
		}
		// Null when the configuration or its field rows could not be read.
		return fields;
	}

	public void saveConfigToken(Element config) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Read before the rows are replaced, so the later comparison sees the previous field
			// set.
			TokenProduto tpOld = TokenProdutoHelper.getConfigTokenVR();
			this.incluirAlterarConfigTokenProduto();
			this.removerCamposConfiguradosAntes();

			TokenProduto tpNew = TokenProdutoHelper.buildTokenProduto(config);
			this.criarNovosCamposToken(tpNew);

			boolean reprocessarTermos = XMLUtils.getAttributeAsBoolean(config, "reprocessarTermos");
			// No previous configuration, or an explicit reprocessarTermos request, re-queues all
			// products and clears the scheduled action's last-run mark.
			if (tpOld == null || reprocessarTermos) {
				this.incluirProdutosParaTokenizacao(jdbcWrapper);
				TokenProdutoVRScheduledAction.setUltimaExecucao(null);
			} else {
				// Each field becomes 'entity:field:relevance'. Adding the new set to the old one
				// raises the count only if some entry is new. Old {Produto:DESCRPROD:10} and new
				// {Produto:DESCRPROD:5} give 2 against 1, so products are re-queued. A new set
				// that only drops fields leaves the count unchanged.
				Set<String> campos = new HashSet<String>();
				this.buildCampos(tpOld, campos);
				int totalColunasSelecionadasAnt = campos.size();
				this.buildCampos(tpNew, campos);
				if (totalColunasSelecionadasAnt != campos.size()) {
					this.incluirProdutosParaTokenizacao(jdbcWrapper);
					TokenProdutoVRScheduledAction.setUltimaExecucao(null);
				}
			}

			// Runs on every successful save, whether or not products were re-queued.
			ScheduledActionsUtils
					.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.GERADOR_TOKEN_PROD_CVR.intValue()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session that was opened first.
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
	}

	private DynamicVO incluirAlterarConfigTokenProduto() throws Exception {
		BigDecimal codCfg = BigDecimal.ZERO;
		PersistentLocalEntity configEntity = null;
		DynamicVO configVO = null;
		try {
			configEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProdutoVR",
					new Object[] { codCfg });
		} catch (FinderException e) {
			// Only a missing row leads here: a default row with ATIVO 'S' is built here and
			// created below. When the row already exists nothing is written and null is returned.
			configVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoTokenProdutoVR");
			configVO.setProperty("CODCFG", codCfg);
			configVO.setProperty("ATIVO", "S");
		}

		if (configEntity == null) {
			dwfFacade.createEntity("ConfiguracaoTokenProdutoVR", (EntityVO) configVO);
		}
		return configVO;
	}

	private void removerCamposConfiguradosAntes() throws Exception {
		BigDecimal codCfg = BigDecimal.ZERO;
		try {
			// Deletes every field row of config 0 before the new ones are inserted; a
			// FinderException is swallowed so the save goes on.
			dwfFacade.removeByCriteria(new FinderWrapper("CamposTokenProdutoVR", "this.CODCFG = ?",
					new Object[] { codCfg }));
		} catch (FinderException e) {
		}
	}

	private void criarNovosCamposToken(TokenProduto tpNew) throws Exception {
		Iterator<Entry<String, Collection<CampoToken>>> it = tpNew.getCampos().entrySet().iterator();
		while (it.hasNext()) {
			// One entry per entity name, each holding that entity's token fields.
			this.persistirCamposToken(it.next());
		}
	}

	private void persistirCamposToken(Entry<String, Collection<CampoToken>> entry) throws Exception {
		BigDecimal codCfg = BigDecimal.ZERO;
		String entidade = entry.getKey();
		Collection<CampoToken> campos = entry.getValue();

		for (CampoToken campo : campos) {
			DynamicVO camposVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CamposTokenProdutoVR");
			camposVO.setProperty("CODCFG", codCfg);
			camposVO.setProperty("ENTIDADE", entidade);
			camposVO.setProperty("TABELA", campo.getTabela());
			camposVO.setProperty("CAMPO", campo.getNome());
			// The relevance stored here is also what getCamposTokenProduto sorts on.
			camposVO.setProperty("RELEVANCIA", BigDecimal.valueOf(campo.getRelevancia()));
			dwfFacade.createEntity("CamposTokenProdutoVR", (EntityVO) camposVO);
		}
	}

	private void incluirProdutosParaTokenizacao(JdbcWrapper jdbc) throws Exception {
		// Enfileira todos os produtos para nova tokenização
		NativeSql incAtualTok = null;
		try {
			incAtualTok = new NativeSql(jdbc);
			// Rows already queued are removed first, so products queued by an earlier save that the
			// job has not processed yet are queued again instead of repeating the queue's key.
			incAtualTok.executeUpdate(" DELETE FROM TGFATTKVR ");
			// Starts an empty SQL buffer for the insert built next.
			incAtualTok.resetSqlBuf();
			// Every row of TGFPRO is inserted with the current date.
			incAtualTok.appendSql(" INSERT INTO TGFATTKVR (CODPROD, DHALTER) ");
			incAtualTok.appendSql("\tSELECT CODPROD, dbDate() FROM TGFPRO ");
			incAtualTok.executeUpdate();
		} finally {
			// Released even if either statement fails; the exception still propagates to
			// saveConfigToken.
			NativeSql.releaseResources(incAtualTok);
		}
	}

	private void buildCampos(TokenProduto tp, Set<String> campos) {
		Iterator<Entry<String, Collection<CampoToken>>> ite = tp.getCampos().entrySet().iterator();
		while (ite.hasNext()) {
			Entry<String, Collection<CampoToken>> entry = ite.next();
			String entidade = entry.getKey();
			Collection<CampoToken> camposEntidade = entry.getValue();
			for (CampoToken campo : camposEntidade) {
				campos.add(entidade + ":" + campo.getNome() + ":" + campo.getRelevancia());
			}
		}
	}
}
