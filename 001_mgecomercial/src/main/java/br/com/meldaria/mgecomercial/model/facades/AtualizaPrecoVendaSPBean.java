/*
 * Applies a batch of sale-price edits for one price-table code, taken from an XML request, as rows
 * of the "Excecao" entity grouped under dated "TabelaPreco" versions. confirmarPrecos parses the
 * request and sends each changed price either to an in-place update or to creation through
 * atualizarTabelaPreco, which picks or creates the table for the price's DTVIGOR and may add a new
 * cost record. It then deletes removed prices, copies the in-place updates into a newly created
 * table, and can fill that table from older ones through carregarOldNuTabs and
 * duplicarTabelaPreco. The NUTAB of a created table reaches the end of confirmarPrecos through the
 * JapeSession property NEW_NUTAB. getInfoProduto separately returns a product's control fields.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizaPrecoVendaSPBean implements SessionBean {

	/**
	 * Set by setSessionContext; confirmarPrecos uses it to mark the transaction for rollback when
	 * anything fails.
	 */
	private SessionContext context;
	
	/*Propriedade da sessão com o NUTAB da TabelaPreco criada durante a confirmação dos preços*/
	private static final String NEW_NUTAB = "newNutab";
	
	/**
	 * Compared case-insensitively with the request's tipDupl attribute; copying from older tables
	 * needs this match and the system parameter to be on.
	 */
	private static final String DUPLICAR_TUDO = "duplTudo";
	
	/**
	 * 64 significant digits, HALF_UP, for dividing the new price by the old one and for scaling
	 * the variable cost.
	 */
	private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Runs as one transaction: any exception marks the context rollback-only and is rethrown
	 * through MGEModelException, so a failure on one price undoes every earlier change in the
	 * batch. Order matters: creations and updates first, then removals, then copying updated rows
	 * into a new table, then duplication from older tables.
	 */
	public void confirmarPrecos(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element precosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "precos");
			
			boolean isDuplProdTab = MGECoreParameter.getParameterAsBoolean("mgecom.duplica.itens.tabela.preco.anterior.dtvigor");
			// Duplication needs both the parameter and tipDupl equal to DUPLICAR_TUDO; either one
			// off disables loading and copying old tables.
			isDuplProdTab = ( isDuplProdTab && DUPLICAR_TUDO.equalsIgnoreCase( XMLUtils.getAttributeAsString(precosElem, "tipDupl") ) );
			
			BigDecimal codTab = XMLUtils.getRequiredAttributeAsBigDecimal(precosElem, "codTab");
			Timestamp dtAtualizacao = XMLUtils.getRequiredAttributeAsTimestamp(precosElem, "dtAtual");
			List<Element> precosAlteradosList = XMLUtils.getRequiredChild(precosElem, "alterados").getChildren();
			List<Element> precosRemovidosList = XMLUtils.getRequiredChild(precosElem, "removidos").getChildren();
			
			Collection<DynamicVO> precosAlterados = new ArrayList<DynamicVO>();
			EntityDAO precoDAO = dwfEntityFacade.getDAOInstance("Excecao");
			BigDecimal novoNuTab = null;
			
			// Newest first: the comparator orders by DTVIGOR descending and breaks ties on the
			// same DTVIGOR by NUTAB, so each table is kept once.
			Set<OldTab> oldNutabs = new TreeSet<OldTab>(new Comparator<OldTab>(){
				@Override
				public int compare(OldTab o1, OldTab o2) {
					int cmp = o1.dtVigor.compareTo(o2.dtVigor) * -1;
					return cmp != 0 ? cmp : o1.nuTab.compareTo(o2.nuTab);
				}
			});
			
			//Carrega la listagem de NuTabs cadastrado 
			if(isDuplProdTab){
				carregarOldNuTabs(codTab, oldNutabs, jdbc);
			}
			
			// For each changed price a key is built from child elements named after the entity's
			// primary-key fields; any failure, such as a missing child making getText throw,
			// leaves precoPK null so the price is created rather than updated.
			for (Element precoElem : precosAlteradosList) {
				
				EntityPrimaryKey precoPK = null;
				try {
					PersistentObjectUID objectUID = precoDAO.getSQLProvider().getPkObjectUID();
					EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
					Object[] pkArray = new Object[pkFields.length];
					for (int i = 0; i < pkFields.length; i++) {
						String fieldName = pkFields[i].getField().getName();
						Element pkElem = precoElem.getChild(fieldName);
						Object pkElementValue = precoDAO.getFieldTypedValue(pkElem.getText(), fieldName);
						//verifica CONTROLE chave primaria
						if(fieldName.equals("CONTROLE") && (pkElementValue == null || StringUtils.isEmpty(pkElementValue))) {
							pkElementValue = " ";
						}
						pkArray[i] = pkElementValue;
					}
					precoPK = new EntityPrimaryKey(pkArray);
				} catch (Exception e) {
					//ignora
				}
				
				Timestamp dtVigor = XMLUtils.getRequiredAttributeAsTimestamp(precoElem, "dtVigor");
				// Stays zero when no existing row is found; atualizarTabelaPreco then keeps the
				// cost index at one because it requires an old price above zero.
				BigDecimal oldVlrVenda = BigDecimal.ZERO;
				
				if (precoPK != null) {
					try {
						PersistentLocalEntity precoEntity = dwfEntityFacade.findEntityByPrimaryKey(precoDAO.getEntityName(), precoPK);
						DynamicVO precoVO = (DynamicVO) precoEntity.getValueObject();
						Timestamp oldDtVigor = precoVO.asTimestamp("TabelaPreco.DTVIGOR");
						oldVlrVenda = precoVO.asBigDecimal("VLRVENDA");
						// A row found under a table with another vigor date is not edited: the
						// price is created under the table for the new date, and the old table is
						// recorded so duplication can bring its other rows along.
						if (!oldDtVigor.equals(dtVigor)) {
							precoPK = null;
							oldNutabs.add(new OldTab(precoVO.asBigDecimal("NUTAB"), oldDtVigor));
						} else {
							if(StringUtils.isEmpty(precoElem.getChild("CONTROLE").getText())) {
								precoElem.getChild("CONTROLE").setText(" ");
							}
							// Same vigor date: the stored row is updated in place and remembered
							// so it can be copied into a table created later in this batch.
							ValueObjectManager.getSingleton().updateValueObject(precoVO, precoElem, precoDAO);
							precoEntity.setValueObject((EntityVO) precoVO);
							precosAlterados.add(precoVO);
						}
					} catch (FinderException e) {
						// No stored row for the key, so the price is created.
						precoPK = null;
					}
				}
				
				if (precoPK == null) {
					DynamicVO precoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(precoDAO.getEntityName());
					// Allows DTVIGOR and OLDVLRVENDA to be carried on the value object for
					// atualizarTabelaPreco to read.
					precoVO.setAceptTransientProperties(true);
					precoVO.setProperty("DTVIGOR", dtVigor);
					precoVO.setProperty("OLDVLRVENDA", oldVlrVenda);
					
					
					ValueObjectManager.getSingleton().updateValueObject(precoVO, precoElem, precoDAO);
					// Sets NUTAB on precoVO and may create the table for dtVigor. A non-null
					// return means a table was just created for a nonzero CODTAB. When several
					// prices create tables, only the last non-null returned NUTAB is kept.
					BigDecimal nuTabCriado = atualizarTabelaPreco(precoVO, codTab, dtAtualizacao);
					if (nuTabCriado != null) {
						novoNuTab = nuTabCriado;
					}
					
					dwfEntityFacade.createEntity(precoDAO.getEntityName(), (EntityVO) precoVO);
				}
			}

			// Removals run after all creations and updates; a row already gone is ignored, while
			// any other failure is rethrown and rolls back the batch.
			for (Element precoElem : precosRemovidosList) {
				
				if(StringUtils.isEmpty(precoElem.getChild("CONTROLE").getText())) {
					precoElem.getChild("CONTROLE").setText(" ");
				}
				
				EntityPrimaryKey key = precoDAO.getPrimaryKeyFromXMLElement(precoElem);
				
				try {
					dwfEntityFacade.removeEntity(precoDAO.getEntityName(), key);	
				} catch (Exception e) {
					if (!ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
						throw e;
					}
				}
			}
			
			// A new table was created for a nonzero code, so each row updated in place is also
			// created under it, keeping those prices in the newest table.
			if (novoNuTab != null) {
				for (DynamicVO precoAlteradoVO : precosAlterados) {
					DynamicVO precoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(precoDAO.getEntityName());
					ValueObjectManager.getSingleton().copyValueObject(precoAlteradoVO, precoVO);
					precoVO.setProperty("NUTAB", novoNuTab);
					dwfEntityFacade.createEntity(precoDAO.getEntityName(), (EntityVO) precoVO);
				}
			}
			
			// Set by atualizarTabelaPreco whenever it creates a table, including for code zero,
			// unlike novoNuTab.
			BigDecimal newNutab = (BigDecimal) JapeSession.getProperty(NEW_NUTAB);
			
			if(isDuplProdTab && (newNutab != null) && !oldNutabs.isEmpty() ) {
				duplicarTabelaPreco(oldNutabs, newNutab, precoDAO, jdbc);
			}

		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	
	public void getInfoProduto(ServiceContext ctx) throws MGEModelException{
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(param, "CODPROD");
			DynamicVO prodVO = null;
			if(codProd != null) {
				prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
			}
			
			Element infoControle = new Element("infoControle");
			
			if( prodVO != null ) {
				XMLUtils.addAttributeElement(infoControle, "TIPCONTEST", prodVO.getProperty("TIPCONTEST"));
				XMLUtils.addAttributeElement(infoControle, "LISCONTEST", prodVO.getProperty("LISCONTEST"));
				XMLUtils.addAttributeElement(infoControle, "TITCONTEST", prodVO.getProperty("TITCONTEST"));
				XMLUtils.addAttributeElement(infoControle, "DECVLR", prodVO.getProperty("DECVLR"));
			}
			
			ctx.getBodyElement().addContent(infoControle);
			
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Carrega para oldNutabs as listas de preços mais recentes
	 * de cada produto da Tabela.
	 */
	private void carregarOldNuTabs(BigDecimal codTab, Set<OldTab> oldNutabs, JdbcWrapper jdbcWrapper) throws Exception{
		
		NativeSql queOldNuTabs = null;
		
		try {
			queOldNuTabs = new NativeSql(jdbcWrapper);
			// For the table code, finds the tables of an active code whose DTVIGOR is the latest
			// among tables of that code holding the same CODPROD, CODLOCAL and CONTROLE; GROUP BY
			// returns each table once.
			queOldNuTabs.appendSql("SELECT EXC.NUTAB, TAB.DTVIGOR");
			queOldNuTabs.appendSql(" FROM TGFEXC EXC");
			queOldNuTabs.appendSql("      INNER JOIN TGFTAB TAB ON (EXC.NUTAB = TAB.NUTAB)");
			queOldNuTabs.appendSql("      INNER JOIN TGFNTA NTA ON (TAB.CODTAB = NTA.CODTAB AND NTA.ATIVO = 'S')");
			queOldNuTabs.appendSql(" WHERE");
			queOldNuTabs.appendSql("     TAB.CODTAB = :CODTAB");
			queOldNuTabs.appendSql("     AND TAB.DTVIGOR = (SELECT MAX(MT.DTVIGOR)");
			queOldNuTabs.appendSql("                         FROM TGFTAB MT, TGFEXC ME");
			queOldNuTabs.appendSql("                         WHERE MT.NUTAB = ME.NUTAB");
			queOldNuTabs.appendSql("                             AND ME.CODPROD = EXC.CODPROD");
			queOldNuTabs.appendSql("                             AND ME.CODLOCAL = EXC.CODLOCAL");
			queOldNuTabs.appendSql("                             AND ME.CONTROLE = EXC.CONTROLE");
			queOldNuTabs.appendSql("                             AND MT.CODTAB = TAB.CODTAB)");
			queOldNuTabs.appendSql("GROUP BY EXC.NUTAB, TAB.DTVIGOR");
			
			queOldNuTabs.setNamedParameter("CODTAB", codTab);
			
			ResultSet rs =  queOldNuTabs.executeQuery();
			while (rs.next()) {
				// The TreeSet drops a pair already collected, such as a table also added from a
				// changed price.
				oldNutabs.add( new OldTab(rs.getBigDecimal(1),rs.getTimestamp(2)) );
			}
			
		}finally {
			NativeSql.releaseResources(queOldNuTabs);
		}
		
	}
	
	/**
	 * Copies rows from each old table into the new one, skipping any product, location and control
	 * already present. Because the set is ordered newest first, rows of a newer table are inserted
	 * before an older table's rows for the same key, which the NOT EXISTS then skips.
	 */
	private void duplicarTabelaPreco(Set<OldTab> oldNuTabs, BigDecimal novoNuTab, EntityDAO precoDAO, JdbcWrapper jdbc) throws Exception{
		
		StringBuffer sql = new StringBuffer();	
		sql.append("INSERT INTO TGFEXC (%s) ");
		sql.append("(SELECT %s ");
		sql.append("FROM TGFEXC E1 ");
		sql.append("WHERE E1.NUTAB = :OLDNUTAB ");
		sql.append("AND NOT EXISTS( SELECT 1 ");
		sql.append("				FROM TGFEXC E2 ");
		sql.append("				WHERE E2.NUTAB = :NEWNUTAB " );
		sql.append("				AND E1.CODPROD = E2.CODPROD ");
		sql.append("				AND E1.CODLOCAL = E2.CODLOCAL ");
		sql.append("				AND E1.CONTROLE = E2.CONTROLE)) ");
		
		// The column list comes from the entity's persistent fields, so the INSERT and SELECT
		// lists follow the same order.
		Set<String> fieldNames = precoDAO.getSQLProvider().getPersistentFieldsByName().keySet();
		
		StringBuffer columns = new StringBuffer();
		Iterator<String> ite = fieldNames.iterator();
		while(ite.hasNext()) {
			columns.append(ite.next());
			if(ite.hasNext()) {
				columns.append(", ");
			}
		}
		
		// Replaces the NUTAB column in the select list with the new number as a literal, so copies
		// land in the new table: "CODPROD, NUTAB, VLRVENDA" with 150 becomes "CODPROD, 150,
		// VLRVENDA".
		String values = StringUtils.replaceString(columns.toString(), "NUTAB", novoNuTab.toString());
		
		NativeSql queInsPreco = null;
		try {
			queInsPreco = new NativeSql(jdbc);
			// One statement text serves every old table; only OLDNUTAB changes between runs.
			queInsPreco.setReuseStatements(true);
			queInsPreco.appendSql(String.format(sql.toString(), columns.toString(), values));
			queInsPreco.setNamedParameter("NEWNUTAB", novoNuTab);
			
			for (OldTab oldNutab : oldNuTabs) {
				queInsPreco.setNamedParameter("OLDNUTAB", oldNutab.nuTab);
				queInsPreco.executeUpdate();
			}		
		}finally {
			NativeSql.releaseResources(queInsPreco);
		}
		
	}

	/**
	 * Sets NUTAB on precoVO to the most recently altered table of codTabCtx with the price's
	 * DTVIGOR, creating that table when none exists. Returns the created NUTAB only for a nonzero
	 * code, otherwise null; for code zero it may also add a cost record with a raised variable
	 * cost.
	 */
	private BigDecimal atualizarTabelaPreco(DynamicVO precoVO, BigDecimal codTabCtx, Timestamp dtAtualCtx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal novoNuTab = null;
		BigDecimal fDiasAtualizarCustos = (BigDecimal) MGECoreParameter.getParameter("com.prazo.atumentar.custo.variavel");
		Timestamp dtVigor = precoVO.asTimestamp("DTVIGOR");
		BigDecimal oldVlrVenda = precoVO.asBigDecimal("OLDVLRVENDA"); 
		
		// The table with the latest DTVIGOR of the code is the template for a new one; if the code
		// has no table at all, next() throws NoSuchElementException and the whole batch rolls
		// back.
		Collection<DynamicVO> tabelasCtx = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = this.CODTAB)", new Object[] { codTabCtx }));
		DynamicVO tabelaVOCtx = tabelasCtx.iterator().next();
		
		FinderWrapper finder = new FinderWrapper("TabelaPreco", "this.CODTAB = ? AND this.DTVIGOR = ?", new Object[] { codTabCtx, dtVigor });
		finder.setOrderBy("this.DTALTER DESC");
		Collection<DynamicVO> tabelas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		DynamicVO tabelaVO = null;
		if (tabelas.isEmpty()) {
			tabelaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");
			// Template fields are copied first so CODTAB, DTALTER and DTVIGOR set below override
			// them.
			copiarCamposAdicionaisTabelaPreco(tabelaVOCtx, tabelaVO);
			tabelaVO.setProperty("CODTAB", codTabCtx);
			tabelaVO.setProperty("DTALTER", dtAtualCtx);
			tabelaVO.setProperty("DTVIGOR", dtVigor);

			// Only a nonzero code inherits CODTABORIG and PERCENTUAL from the template.
			if (codTabCtx.intValue() != 0) {
				tabelaVO.setProperty("CODTABORIG", tabelaVOCtx.asBigDecimal("CODTABORIG"));
				tabelaVO.setProperty("PERCENTUAL", tabelaVOCtx.asBigDecimal("PERCENTUAL"));
			}
			
			tabelaVO = (DynamicVO) dwfEntityFacade.createEntity("TabelaPreco", (EntityVO) tabelaVO).getValueObject();
			// Recorded for confirmarPrecos, which starts duplication from it after all prices are
			// processed.
			JapeSession.putProperty(AtualizaPrecoVendaSPBean.NEW_NUTAB, tabelaVO.asBigDecimal("NUTAB"));
			
			if (codTabCtx.intValue() != 0) {
				novoNuTab = tabelaVO.asBigDecimal("NUTAB");
			}
		} else {
			tabelaVO = tabelas.iterator().next();
		}
		
		precoVO.setProperty("NUTAB", tabelaVO.asBigDecimal("NUTAB"));
		
		// Atualiza custo variável
		if ((fDiasAtualizarCustos.intValue() > 0) && (codTabCtx.intValue() == 0)) {
			BigDecimal indiceAumentoCV = BigDecimal.ONE;
			
			// The index is the raise ratio when the price went up: old 10.00 and new 12.50 give
			// 1.25; an equal, lower or unknown old price keeps 1.
			if (oldVlrVenda != null && (oldVlrVenda.doubleValue() > 0) && precoVO.asDouble("VLRVENDA") > oldVlrVenda.doubleValue()) {
				indiceAumentoCV = precoVO.asBigDecimal("VLRVENDA").divide(oldVlrVenda, mathContext);
			}
			
			if (indiceAumentoCV.doubleValue() != 0) {
				boolean fCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
				boolean fUsaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
				boolean fUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
				int fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
				
				BigDecimal codProd = precoVO.asBigDecimal("CODPROD");
				// Defaults used when a dimension is not controlled: location 0, company 1, control
				// a single space; these also go into the new cost record.
				BigDecimal codLocal = BigDecimal.ZERO;
				BigDecimal codEmp = BigDecimal.ONE;
				String controle = " ";

				StringBuffer where = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();
				where.append(" this.CODPROD = ?");
				params.add(codProd);
				if (fUsaLocalCusto) {
					codLocal = precoVO.asBigDecimal("CODLOCAL");
					where.append(" AND this.CODLOCAL = ?");
					params.add(codLocal);
				}
				if (fUsaControleCusto) {
					controle = precoVO.asString("CONTROLE");
					where.append(" AND this.CONTROLE = ?");
					params.add(controle);
				}
				if (fCustoPorEmpresa) {
					where.append(" AND this.CODEMP = ?");
					params.add(codEmp);
				}
				where.append(" AND this.DTATUAL = (	SELECT MAX(CN.DTATUAL)");
				where.append("						FROM TGFCUS CN");
				where.append("						WHERE CN.CODPROD = this.CODPROD");
				if (fUsaLocalCusto) {
					where.append(" AND CN.CODLOCAL = this.CODLOCAL");
				}
				if (fCustoPorEmpresa) {
					where.append(" AND CN.CODEMP = this.CODEMP");
				}
				if (fUsaControleCusto) {
					where.append(" AND CN.CONTROLE = this.CONTROLE");
				}
				where.append(" )");
				
				Collection<DynamicVO> custos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Custo", where.toString(), params.toArray()));
				
				if (!custos.isEmpty()) {
					DynamicVO custoVO = custos.iterator().next();
					// campo 6: dia (Calendar.DAY_OF_YEAR)
					Timestamp diff = new Timestamp(TimeUtils.add(dtVigor.getTime(), 6, -fDiasAtualizarCustos.intValue()));
					// A new cost, dated dtVigor, is written only when getDifference between the
					// latest cost's DTATUAL and dtVigor minus the parameter's days is negative;
					// otherwise no cost is added.
					if (TimeUtils.getDifference(custoVO.asTimestamp("DTATUAL"), diff, false) < 0) {
						DynamicVO newCustoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Custo");
						newCustoVO.setProperty("CODEMP", codEmp);
						newCustoVO.setProperty("CODPROD", codProd);
						newCustoVO.setProperty("DTATUAL", dtVigor);
						newCustoVO.setProperty("CODLOCAL", codLocal);
						newCustoVO.setProperty("CONTROLE", controle);
						newCustoVO.setProperty("ENTRADASEMICMS", custoVO.asBigDecimal("ENTRADASEMICMS"));
						newCustoVO.setProperty("ENTRADACOMICMS", custoVO.asBigDecimal("ENTRADACOMICMS"));
						newCustoVO.setProperty("CUSGER", custoVO.asBigDecimal("CUSGER"));
						// Only the variable cost changes: 8.00 times an index of 1.25 gives 10.00,
						// rounded to the configured cost decimals; every other cost is copied
						// unchanged.
						newCustoVO.setProperty("CUSVARIAVEL", BigDecimalUtil.getRounded(custoVO.asBigDecimal("CUSVARIAVEL").multiply(indiceAumentoCV, mathContext), fCustoDecimal));
						newCustoVO.setProperty("CUSREP", custoVO.asBigDecimal("CUSREP"));
						newCustoVO.setProperty("CUSMEDICM", custoVO.asBigDecimal("CUSMEDICM"));
						newCustoVO.setProperty("CUSSEMICM", custoVO.asBigDecimal("CUSSEMICM"));
						newCustoVO.setProperty("CUSMED", custoVO.asBigDecimal("CUSMED"));
						
						dwfEntityFacade.createEntity("Custo", (EntityVO) newCustoVO);
					}
				}
			}
		}
		
		return novoNuTab;
	}
	
	/**
	 * Copies each TabelaPreco field listed in the data dictionary; a field that fails to read or
	 * write is skipped and the rest still copy.
	 */
	private void copiarCamposAdicionaisTabelaPreco(DynamicVO voSource, DynamicVO voDest) throws Exception {
		List<FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadata("TabelaPreco", null, true);
		for (FieldMetadata fMtd : fields) {
			try {
				voDest.setProperty(fMtd.getName(), voSource.getProperty(fMtd.getName()));
			} catch (Exception e) {
				//ignora
			}
		}
	}
	
	@Override
	public void ejbActivate() throws EJBException, RemoteException {}
	
	
	@Override
	public void ejbPassivate() throws EJBException, RemoteException {}
	
	@Override
	public void ejbRemove() throws EJBException, RemoteException {}

	/**
	 * Keeps the context for setRollbackOnly in confirmarPrecos.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		context = ctx ;
	}
	
	/**
	 * Pairs a table number with its vigor date; the comparator in confirmarPrecos reads dtVigor to
	 * order tables newest first.
	 */
	public class OldTab {
		public BigDecimal nuTab;
		Timestamp dtVigor;
		
		public OldTab(BigDecimal nuTab, Timestamp dtVigor) {
			this.nuTab = nuTab;
			this.dtVigor = dtVigor;
		}
	}
}
