/*
 * Writes calculated sale prices from an invoice request into price-table exception records, and
 * reports which invoice items already have such a record. Both service methods read a required
 * nota element carrying nuNota, whose child elements each name an item by sequencia. Each method
 * opens a JapeSession and a JDBC session that its finally block closes, and looks up each ItemNota
 * by (nuNota, sequencia). Both build the Excecao key the same way: nuTab, CODPROD, CODLOCALORIG or
 * zero, and CONTROLE or a single space, depending on the price parameters.
 * confirmarPrecosCalculados finds or creates the TabelaPreco and then updates or creates each
 * Excecao; verificarAtualizacaoHoje only looks them up and builds the atualizado and naoAtualizado
 * response elements. The container must call setSessionContext first, because the failure path of
 * confirmarPrecosCalculados uses the stored context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AtualizaPrecoVendaPelaCompraSPBean implements SessionBean {

	/**
	 * Context stored by setSessionContext; used only to mark the transaction rollback-only when
	 * confirmarPrecosCalculados fails.
	 */
	private SessionContext context;
	
	/**
	 * Stores each item's vlrCalc as VLRVENDA in the Excecao row of the table chosen by codTab and
	 * dtVigor, creating that table when none matches. Any exception marks the transaction
	 * rollback-only, so writes already made for earlier items are not committed.
	 */
	public void confirmarPrecosCalculados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Abre a sessão na memória
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// jdbc stays null if an earlier step throws, and the finally block then passes null to
			// closeSession.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");

			BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "codTab");
			// CODTABORIG is zero unless the request sent codTab and mge.com.usa.cod.tipo.tabela is
			// on; for example, codTab=5 with the flag off still stores CODTABORIG 0.
			BigDecimal codTabOrigem = BigDecimal.ZERO;
			Timestamp dtVigor = XMLUtils.getAttributeAsTimestamp(notaElem, "dtVigor");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");

			// These casts unbox the parameter values, so a null parameter throws
			// NullPointerException, which the outer catch turns into a rollback.
			boolean fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
			boolean fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			boolean usaCodTipoTabela = MGECoreParameter.getParameterAsBoolean("mge.com.usa.cod.tipo.tabela");
			
			// Salvar o codTab da Nota como CODTABORIG
			if(codTab != null && usaCodTipoTabela) {
				codTabOrigem = codTab;
			}

			// A missing codTab selects table code 0 for both the search and a newly created table.
			if (codTab == null) {
				codTab = BigDecimal.ZERO;
			}

			// A missing dtVigor defaults to today's date from TimeUtils.getToday.
			if (dtVigor == null) {
				dtVigor = new Timestamp(TimeUtils.getToday());
			}

			// Buscar Tabela para a CodTab e DtVigor do XML
			Collection<DynamicVO> tabelas = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TabelaPreco", "this.DTVIGOR = ? and this.CODTAB = ? ",
							new Object[] { dtVigor, codTab }));

			// Set either from the NUTAB of the newly created table or from the first table found;
			// when several match, which one comes first is not ordered here.
			BigDecimal nuTab = null;

			// Se não encontrou tabela para a DtVigor crie uma nova
			if (tabelas.isEmpty()) {
				// Cria um Value Object default da entidade TabelaPreco...
				DynamicVO tabelaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");
				// Define os valores dos campos necessário para salvar...
				tabelaVO.setProperty("CODTAB", codTab);
				tabelaVO.setProperty("CODTABORIG", codTabOrigem);
				// DTALTER is the current instant, while DTVIGOR is the requested or defaulted
				// effective date.
				tabelaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				tabelaVO.setProperty("DTVIGOR", dtVigor);

				// Cria lançamento persistindo no banco de dados através da fachada da camada de
				// modelo
				nuTab = ((DynamicVO) dwfEntityFacade.createEntity("TabelaPreco", (EntityVO) tabelaVO).getValueObject())
						.asBigDecimal("NUTAB");
			} else {
				// Caso já exista, pegar o número único da primeira tabela encontrada...
				nuTab = ((DynamicVO) tabelas.iterator().next()).asBigDecimal("NUTAB");
			}

			// Laço para atualizar todos os itens informados na nota...
			Collection<Element> itensList = notaElem.getChildren();
			// Every child of nota is treated as an item, whatever its element name, and must carry
			// sequencia and vlrCalc.
			for (Element itemElem : itensList) {
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "sequencia");
				BigDecimal vlrCalc = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "vlrCalc");
				// This lookup sits outside the inner try, so its failure goes to the outer catch
				// and ends the whole call instead of creating an Excecao.
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { nuNota, sequencia });

				BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
				BigDecimal codLocal = BigDecimal.ZERO;

				// With per-location pricing off, codLocal stays zero, so all locations share one
				// Excecao row per product.
				if (fUsaLocalPreco) {
					codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				}

				// The single-space default matches the one in verificarAtualizacaoHoje, so both
				// methods build identical Excecao keys.
				String controle = " ";
				if (fUsaControlePreco) {
					controle = itemVO.asString("CONTROLE");
				}

				// Update-or-create: an existing row gets the new price, and a FinderException
				// sends control to the create branch.
				try {
					// Busca a excecao para atualizar o preço do produto; se não existir, cai no catch
					PersistentLocalEntity excecaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Excecao",
							new Object[] { nuTab, codProd, codLocal, controle });

					// The key fields are reset to the values they were found by; VLRVENDA is the
					// value that actually changes.
					DynamicVO excecaoVO = (DynamicVO) excecaoEntity.getValueObject();
					excecaoVO.setProperty("NUTAB", nuTab);
					excecaoVO.setProperty("CODPROD", codProd);
					excecaoVO.setProperty("CODLOCAL", codLocal);
					excecaoVO.setProperty("CONTROLE", controle);
					excecaoVO.setProperty("VLRVENDA", vlrCalc);

					// Salva alteração
					excecaoEntity.setValueObject((EntityVO) excecaoVO);
				} catch (FinderException e) {
					// Cria um Value Object default da entidade excecao...
					DynamicVO excecaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Excecao");
					// Define os valores dos campos necessários para salvar...
					excecaoVO.setProperty("NUTAB", nuTab);
					excecaoVO.setProperty("CODPROD", codProd);
					excecaoVO.setProperty("CODLOCAL", codLocal);
					excecaoVO.setProperty("CONTROLE", controle);
					excecaoVO.setProperty("VLRVENDA", vlrCalc);
					// TIPO is set only on creation; an updated row keeps its existing TIPO.
					excecaoVO.setProperty("TIPO", "V");

					// Cria exceção
					dwfEntityFacade.createEntity("Excecao", (EntityVO) excecaoVO);
				}
			}
		} catch (Exception e) {
			// Requires setSessionContext to have run; the error is then rethrown through
			// MGEModelException.throwMe.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			// Sessions are closed in reverse order of opening.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reports, for each item in nota, whether an Excecao row exists in the selected price table;
	 * found items go to atualizado with product details, the others to naoAtualizado.
	 */
	public void verificarAtualizacaoHoje(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Abre a sessão na memória
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element notaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "nota");

			BigDecimal codTab = XMLUtils.getAttributeAsBigDecimal(notaElem, "codTab");
			Timestamp dtVigor = XMLUtils.getAttributeAsTimestamp(notaElem, "dtVigor");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "nuNota");

			boolean fUsaLocalPreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
			boolean fUsaControlePreco = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
			// html is read from the request body root, not from nota.
			boolean isHtml = XMLUtils.getAttributeAsBoolean(ctx.getRequestBody(), "html");

			Collection<DynamicVO> tabelas = null;

			// Se a requisição vier do html com codTab e dtVigor, busca a tabela por eles;
			// caso contrário, busca a tabela com vigor na data de hoje
			if (isHtml && codTab != null && dtVigor != null) {
				// Only an html request that sends both codTab and dtVigor gets this exact search.
				tabelas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco",
						"this.DTVIGOR = ? AND this.CODTAB = ?", new Object[] { dtVigor, codTab }));
			} else {
				// Any dtVigor sent is replaced and codTab is ignored; for example, a non-html
				// request with codTab=3 searches only DTVIGOR = today.
				dtVigor = new Timestamp(TimeUtils.getToday());
				tabelas = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("TabelaPreco", "this.DTVIGOR = ?", new Object[] { dtVigor }));
			}

			// número único da primeira tabela encontrada
			BigDecimal nuTab = BigDecimal.ZERO;

			// With no table found, nuTab stays zero and the Excecao lookups use table number 0.
			if (!tabelas.isEmpty()) {
				nuTab = ((DynamicVO) tabelas.iterator().next()).asBigDecimal("NUTAB");
			}

			// Laço para verificar todos os itens informados na nota...
			Collection<Element> itensList = notaElem.getChildren();
			// atualizado is always added to the response; naoAtualizado is added only for html
			// requests.
			Element atualizado = new Element("atualizado");
			Element naoAtualizado = new Element("naoAtualizado");
			for (Element itemElem : itensList) {
				BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "sequencia");
				// As in confirmarPrecosCalculados, a failed item lookup ends the whole call
				// through the outer catch.
				DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
						new Object[] { nuNota, sequencia });

				BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
				BigDecimal codLocal = BigDecimal.ZERO;
				if (fUsaLocalPreco) {
					codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				}

				String controle = " ";
				if (fUsaControlePreco) {
					controle = itemVO.asString("CONTROLE");
				}

				try {
					// Tenta localizar a excecao, caso a exceção exista não retornará execeção no
					// try
					dwfEntityFacade.findEntityByPrimaryKey("Excecao", new Object[] { nuTab, codProd, codLocal, controle });

					Element itemAtualizado = new Element("item");
					XMLUtils.addContentElement(itemAtualizado, "sequencia", sequencia);
					XMLUtils.addContentElement(itemAtualizado, "codProd", codProd);
					// DESCRPROD is read through the item's Produto relation.
					XMLUtils.addContentElement(itemAtualizado, "descrProd", itemVO.asString("Produto.DESCRPROD"));
					atualizado.addContent(itemAtualizado);
				} catch (FinderException e) {
					

					// Items without an Excecao row carry only their sequencia.
					Element itemNaoAtualizado = new Element("item");
					XMLUtils.addContentElement(itemNaoAtualizado, "sequencia", sequencia);
					naoAtualizado.addContent(itemNaoAtualizado);
				}


			}

			ctx.getBodyElement().addContent(atualizado);
			if (isHtml)
				ctx.getBodyElement().addContent(naoAtualizado);
		} catch (Exception e) {
			// No rollback is requested here, since this method writes no entities.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	

	/**
	 * The lifecycle callbacks are empty because each service method opens and closes its own
	 * sessions, so nothing is held between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
