/*
 * Records how much of each pending order item is cut and lists the data needed to choose those
 * cuts, all through XML service calls. The cut is stored in the item's QTDCONFERIDA field. The
 * read methods (getProdutos, getPedidos, getItens, getEstoques, getCabecalhoPedido) build or load
 * SQL, run it and append one element per row to the response body. getProdutos and getPedidos also
 * splice in user filters compiled by getPersonalizedFilter. The write methods (cortarPedidos,
 * cortarTodosPedidos, salvarCortesPedidos, limparCortesPedidos) load each ItemNota entity named by
 * nroNota and nroItem, change it and save it back. On failure they call throwExceptionRollingBack,
 * so items already changed earlier in the same request are undone. Every service method opens a
 * JapeSession before touching data and closes it in finally; getConfig, salvarConfig and
 * getConfTela read and store per-user screen settings.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil.FilterInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The only instance state is the container's SessionContext, which throwExceptionRollingBack
 * needs, so setSessionContext must have run before any write method can fail.
 */
public class CortePedidoSPBean implements SessionBean {

	private SessionContext sessionContext;

	/**
	 * Already quoted SQL literal lists that getInformacoesProducaoMeldariaW places verbatim inside
	 * IPROC.STATUSPROC IN ( ... ); getProdutos uses each one to fill a different generated column.
	 */
	private static final String OP_CRIADA_E_PROGRAMADA = "'P2','R'";
	private static final String OP_SUSPENSA = "'S'";
	private static final String OP_EM_ANDAMENTO = "'A'";

	/**
	 * Spreads one total cut over the listed items and stores each item's share as QTDCONFERIDA.
	 * When tipoCorte is "D" the total is split in proportion to each item's pending quantity; any
	 * other value fills items in list order until the total runs out. The qtdPendente attribute on
	 * <pedidos> is taken as given as the base for the proportions; it is not recomputed from the
	 * items.
	 */
	public void cortarPedidos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			// All three attributes are required; a missing one throws before any session is
			// opened, and the catch block still sends it through throwExceptionRollingBack.
			Element pedidosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");
			BigDecimal qtdTotalPendente = XMLUtils.getRequiredAttributeAsBigDecimal(pedidosElem, "qtdPendente");
			BigDecimal qtdCorte = XMLUtils.getRequiredAttributeAsBigDecimal(pedidosElem, "qtdCorte");
			String tipoCorte = XMLUtils.getRequiredAttributeAsString(pedidosElem, "tipoCorte");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The JDBC session stays open for the whole loop and is closed in finally just before
			// the JapeSession.
			jdbc.openSession();

			Collection<Element> pedidosList = pedidosElem.getChildren();

			// qtdCortada sums the rounded shares already given in distributed mode;
			// qtdCorteRestante is what is left to hand out in ordered mode. Both are doubles, so
			// shares are computed in binary floating point and only rounded per item to the
			// product's DECQTD decimals.
			double qtdCortada = 0, qtdCorteRestante = qtdCorte.doubleValue();
			// Zero-based position of the current child, compared with size()-1 to find the last
			// one.
			int count = 0;

			for(Element pedidoElem : pedidosList) {

				// Recupera a nota do pedido.
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroNota");
				// Header lookup by NUNOTA only to reach its operation type; a FinderException here
				// ends the request through the catch block.
				DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});

				DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
				// An item whose note has an operation type with TIPATUALWMS "B" and for which
				// WmsHelper.notaUsaWMS is true is refused with COM_E00780. The exception aborts
				// the whole request, so cuts set on earlier items are rolled back too.
				if("B".equals(topVO.asString("TIPATUALWMS")) && WmsHelper.notaUsaWMS(cabVO)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00780", new Exception("Nota enviada ao WMS não pode sofrer corte de produtos."));
				}

				// Recupera o item do pedido.
				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroItem");
				// ItemNota is keyed by the pair note number and item number, both read from the
				// child element.
				PersistentLocalEntity itemPedidoEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] {nuNota, numItem});
				DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();
				DynamicVO produtoVO = (DynamicVO) itemPedidoVO.asDymamicVO("Produto");

				// Pending is what is still to deliver; for example QTDNEG 60 with QTDENTREGUE 10
				// gives 50.
				double qtdPendente = itemPedidoVO.asDouble("QTDNEG") - itemPedidoVO.asDouble("QTDENTREGUE");
				double corte = 0;

				// ----------------------------------------------------------------------
				// Aplica o corte ao item do pedido
				// ----------------------------------------------------------------------

				if("D".equals(tipoCorte)) {
					// Corte distribuido

					if(count == (pedidosList.size()-1)) {
						// Ultimo registro
						corte = qtdCorte.doubleValue() - qtdCortada;
					}
					else {
						// Example with a header qtdPendente of 100, qtdCorte 30 and two items
						// pending 60 and 40. The first item gets perc 60 and corte 30*60/100 = 18,
						// so qtdCortada becomes 18; the last item then takes 30 - 18 = 12. With a
						// single child, count 0 already equals size()-1, so that child takes the
						// whole qtdCorte.
						double perc = (qtdPendente * 100)/qtdTotalPendente.doubleValue();
						corte = (qtdCorte.doubleValue() * perc)/100;
						corte = BigDecimalUtil.getRoundedDouble(corte,produtoVO.asInt("DECQTD"));
						// Only non-last items add to qtdCortada, so the last item receives
						// whatever rounding left over from qtdCorte.
						qtdCortada = qtdCortada + corte;
					}
				}
				else {
					// Corte ordenado
					if(qtdPendente < qtdCorteRestante) {
						// Each item takes the smaller of its pending quantity and what remains.
						// With qtdCorte 30 and items pending 20 then 25, the first takes 20
						// leaving 10, the second takes 10 leaving 0, and any later item gets 0.
						corte = qtdPendente;
					}
					else {
						corte = qtdCorteRestante;
					}

					// The remainder carries into the next child, so the order of the <pedido>
					// elements decides which items are cut first.
					qtdCorteRestante = qtdCorteRestante - corte;
				}

				// Rounds again in both modes; in distributed mode this is the only rounding the
				// last item's share receives.
				corte = BigDecimalUtil.getRoundedDouble(corte,produtoVO.asInt("DECQTD"));

				// ----------------------------------------------------------------------
				// Faz a validação para
				// a quantidade do item não seja menor que o agrupamento mínimo do produto
				// ----------------------------------------------------------------------

				ComercialUtils.validaAgrupamentoMinimoNoCorte(produtoVO, corte);

				// ----------------------------------------------------------------------

				itemPedidoVO.setProperty("QTDCONFERIDA", BigDecimalUtil.valueOf(String.valueOf(corte)));
				// setValueObject writes the changed VO back to the entity; QTDCONFERIDA is built
				// from String.valueOf(corte), so it holds the double's decimal text.
				itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);

				// Incremented at the end so count equals the index of the child being processed on
				// the next pass.
				count++;
			}
		} catch(Exception e) {
			// Marks the transaction rollback-only, so every item updated in earlier passes is
			// undone, then rethrows as MGEModelException.
			throwExceptionRollingBack(e);
			return;
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Cuts each listed item by its whole pending quantity; there is no shared total. For example
	 * QTDNEG 50 with QTDENTREGUE 20 stores QTDCONFERIDA 30. Unlike cortarPedidos, the value is not
	 * rounded to DECQTD before validation and storage.
	 */
	public void cortarTodosPedidos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			Element pedidosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<Element> pedidosList = pedidosElem.getChildren();

			for(Element pedidoElem : pedidosList) {

				// Recupera o item do pedido.
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroNota");

				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroItem");
				// Same composite key as in cortarPedidos; an unknown pair throws and rolls back
				// the items already changed.
				PersistentLocalEntity itemPedidoEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] {nuNota, numItem});
				DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();
				DynamicVO produtoVO = (DynamicVO) itemPedidoVO.asDymamicVO("Produto");

				// ----------------------------------------------------------------------
				// A quantidade a cortar é quantidade pendente.
				// ----------------------------------------------------------------------

				double corte = itemPedidoVO.asDouble("QTDNEG") - itemPedidoVO.asDouble("QTDENTREGUE");

				// ----------------------------------------------------------------------
				// Faz a validação para
				// a quantidade do item não seja menor que o agrupamento mínimo do produto
				// ----------------------------------------------------------------------

				ComercialUtils.validaAgrupamentoMinimoNoCorte(produtoVO, corte);

				// ----------------------------------------------------------------------

				itemPedidoVO.setProperty("QTDCONFERIDA", BigDecimalUtil.valueOf(String.valueOf(corte)));
				// Saves each item as it goes; the rollback in the catch block undoes these saves
				// if a later item fails.
				itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);
			}
		} catch(Exception e) {
			throwExceptionRollingBack(e);
			return;
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Container lifecycle callbacks with empty bodies; apart from the SessionContext the bean
	 * keeps no instance state to save or release.
	 */
	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	/**
	 * Returns the stored per-user configuration for resourceID as a <config> element in the
	 * response body. When nothing is stored, it returns <config naoExibirEstoque="S"/>.
	 * getProdutos calls this method and then reads the appended element back out of the body, so
	 * its own response carries this element too.
	 */
	public void getConfig(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {

			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			String resourceID = XMLUtils.getRequiredAttributeAsString(parans, "resourceID");

			hnd = JapeSession.open();

			// The stored configuration is keyed by this user id together with resourceID, the same
			// pair salvarConfig writes.
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Element config = ConfigUtils.getConfigAsXML(codUsu, resourceID);

			// A null result means no stored settings, so a default element with a single attribute
			// is built instead.
			if(config == null) {
				config = new Element("config");
				config.setAttribute("naoExibirEstoque", "S");
			}

			ctx.getBodyElement().addContent(config);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the queEstoque.sql resource for one product, binding CODPROD by name, and returns one
	 * <estoque> per row with the listed columns copied as child elements.
	 */
	public void getEstoques(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(parans, "codProd");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);

			// The column names read below must exist in the loaded SQL, because each
			// addContentElement call takes the value from the result set by that name.
			nativeSQL.loadSql(getClass(), "queEstoque.sql");
			nativeSQL.setNamedParameter("CODPROD", codProd);

			ResultSet rs = nativeSQL.executeQuery();

			Element estoques = new Element("estoques");

			// Formats dates as two-digit day, two-digit month and four-digit year separated by
			// slashes; a fresh instance is created on each call.
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

			while(rs.next()) {

				Element estoque = new Element("estoque");

				XMLUtils.addContentElement(estoque, "CODEMP", rs);
				XMLUtils.addContentElement(estoque, "CODLOCAL", rs);
				XMLUtils.addContentElement(estoque, "DESCRLOCAL", rs);
				XMLUtils.addContentElement(estoque, "CONTROLE", rs);
				XMLUtils.addContentElement(estoque, "ESTOQUE", rs);
				XMLUtils.addContentElement(estoque, "RESERVADO", rs);
				XMLUtils.addContentElement(estoque, "DISPONIVEL", rs);
				XMLUtils.addContentElement(estoque, "ESTOQUEWMS", rs);
				XMLUtils.addContentElement(estoque, "CODBARRA", rs);
				XMLUtils.addContentElement(estoque, "ATIVO", rs);

				// DTVAL is added only when the column is not null, so consumers must accept an
				// <estoque> without it.
				Timestamp dtVal = rs.getTimestamp("DTVAL");
				if(dtVal!=null) {
					XMLUtils.addContentElement(estoque, "DTVAL", dtFormat.format(dtVal));
				}

				estoques.addContent(estoque);
			}

			ctx.getBodyElement().addContent(estoques);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists every item of one note joined with its product and returns one <item> per row,
	 * including the current cut in QTDCONFERIDA.
	 */
	public void getItens(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(parans, "nuNota");

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql nativeSQL = new NativeSql(jdbc);

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT ");
			sql.append(" 	ITE.CODPROD,");
			sql.append(" 	PRO.DESCRPROD,");
			sql.append(" 	ITE.QTDNEG,");
			sql.append(" 	ITE.VLRIPI,");
			sql.append(" 	ITE.VLRTOT,");
			sql.append(" 	ITE.SEQUENCIA,");
			sql.append(" 	ITE.FATURAR,");
			sql.append(" 	ITE.QTDENTREGUE,");
			sql.append(" 	ITE.VLRDESC,");
			sql.append(" 	ITE.CONTROLE,");
			sql.append(" 	PRO.REFERENCIA,");
			sql.append(" 	ITE.CODLOCALORIG,");
			sql.append(" 	PRO.CODVOLCOMPRA,");
			sql.append(" 	ITE.CODVOL AS CODVOLNOTA,");
			sql.append(" 	ITE.QTDCONFERIDA");
			sql.append(" FROM ");
			sql.append(" 	TGFITE ITE,");
			sql.append(" 	TGFPRO PRO");
			sql.append(" WHERE ");
			sql.append(" 	ITE.NUNOTA = ? AND ");
			// The parameter is added right after its ? is appended, so parameter order follows
			// placeholder order in the text.
			nativeSQL.addParameter(nuNota);
			sql.append(" 	ITE.CODPROD = PRO.CODPROD");

			ResultSet rs = nativeSQL.executeQuery(sql);

			Element itens = new Element("itens");

			while(rs.next()) {

				Element item = new Element("item");

				XMLUtils.addContentElement(item, "CODPROD", rs);
				XMLUtils.addContentElement(item, "DESCRPROD", rs);
				XMLUtils.addContentElement(item, "QTDNEG", rs);
				XMLUtils.addContentElement(item, "VLRIPI", rs);
				XMLUtils.addContentElement(item, "VLRTOT", rs);
				XMLUtils.addContentElement(item, "SEQUENCIA", rs);
				XMLUtils.addContentElement(item, "FATURAR", rs);
				XMLUtils.addContentElement(item, "QTDENTREGUE", rs);
				XMLUtils.addContentElement(item, "VLRDESC", rs);
				XMLUtils.addContentElement(item, "CONTROLE", rs);
				XMLUtils.addContentElement(item, "REFERENCIA", rs);
				XMLUtils.addContentElement(item, "CODLOCALORIG", rs);
				XMLUtils.addContentElement(item, "CODVOLCOMPRA", rs);
				XMLUtils.addContentElement(item, "CODVOLNOTA", rs);
				XMLUtils.addContentElement(item, "QTDCONFERIDA", rs);

				itens.addContent(item);
			}

			ctx.getBodyElement().addContent(itens);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lists pending order lines for one product and returns one <pedido> per line. A line
	 * qualifies when the header has TIPMOV 'P', STATUSNOTA 'L' and PENDENTE 'S', the item has
	 * PENDENTE 'S', and QTDNEG is above zero. Optional date, company, load order, location and
	 * batch filters narrow the list, as do the user's header and item filters. Each row also gets
	 * its pending quantity converted to the purchase unit (QTDCPR) and to the note's unit
	 * (QDENOTA).
	 */
	public void getPedidos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(parans, "codProd");
			// These attributes are optional; a null value leaves its condition out of the query
			// entirely.
			BigDecimal codLocal = XMLUtils.getAttributeAsBigDecimal(parans, "codLocal");
			String controle = XMLUtils.getAttributeAsString(parans, "controle");
			Timestamp dtInicial = XMLUtils.getAttributeAsTimestamp(parans, "dtInicial");
			Timestamp dtFinal = XMLUtils.getAttributeAsTimestamp(parans, "dtFinal");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parans, "codEmp");
			BigDecimal ordemCarga =  XMLUtils.getAttributeAsBigDecimal(parans, "ordemCarga");
			boolean exibirQtdUnidadePedido = XMLUtils.getAttributeAsBoolean(parans, "exibirQtdUnidadePedido");

			// Location and batch filters apply only when the system parameters com.utiliza.local
			// and com.utiliza.controle are true, whatever the request sends.
			boolean utilizaLocal = (boolean) MGECoreParameter.getParameter("com.utiliza.local");
			boolean utilizaControle = (boolean) MGECoreParameter.getParameter("com.utiliza.controle");

			// Only the filtroCabecalhoNota and filtroItemNota entries of this map are used here;
			// the default and stock entries are left unused.
			Map<String, CompiledCriteria> mapFilter = getPersonalizedFilter(parans, dwfFacade);

			NativeSql nativeSQL = new NativeSql(jdbc);

			StringBuffer sql = new StringBuffer();

			sql.append(" SELECT DISTINCT");
			sql.append(" 	PAR.CODPARC,");
			sql.append(" 	PAR.NOMEPARC,");
			sql.append(" 	PAR.RAZAOSOCIAL,");
			sql.append(" 	TGFCAB.NUMNOTA,");
			sql.append(" 	TGFCAB.VLRNOTA,");
			sql.append(" 	TGFCAB.DTNEG,");
			sql.append(" 	TGFCAB.CODEMP,");
			sql.append(" 	TGFCAB.TIPMOV,");
			sql.append("	TGFCAB.DTPREVENT,");
			sql.append(" 	EMP2.NOMEFANTASIA,");
			sql.append(" 	TGFCAB.ORDEMCARGA,");
			sql.append(" 	ITE.NUNOTA,");
			sql.append(" 	ITE.QTDNEG,");
			sql.append(" 	ITE.QTDCONFERIDA,");
			sql.append(" 	ITE.FATURAR,");
			sql.append(" 	ITE.QTDENTREGUE,");
			sql.append(" 	ITE.QTDWMS,");
			sql.append(" 	TGFCAB.CODTIPOPER,");
			sql.append(" 	TPO.DESCROPER,");
			sql.append(" 	ITE.VLRTOT,");
			sql.append(" 	ITE.VLRIPI,");
			sql.append(" 	ITE.VLRDESC,");
			sql.append(" 	ITE.CODPROD,");
			sql.append(" 	ITE.SEQUENCIA,");
			sql.append(" 	ITE.CODLOCALORIG,");
			sql.append(" 	ITE.CONTROLE,");
			sql.append(" 	ITE.DTINICIO,");
			sql.append(" 	TPV.CODTIPVENDA,");
			sql.append(" 	TPV.DESCRTIPVENDA,");
			sql.append(" 	PRO.CODVOLCOMPRA,");
			sql.append(" 	PRO.DESCRPROD,");
			sql.append(" 	ITE.CODVOL AS CODVOLNOTA,");
			sql.append(" 	EMP.UTILIZAWMS AS EMPUTILIZAWMS,");
			sql.append(" 	TPO.UTILIZAWMS AS TOPUTILIZAWMS");
			sql.append(" FROM");
			sql.append(" 	TGFCAB TGFCAB,");
			sql.append(" 	TGFITE ITE,");
			sql.append(" 	TGFPAR PAR,");
			sql.append(" 	TGFTPV TPV,");
			sql.append(" 	TGFPRO PRO,");
			sql.append(" 	TGFTOP TPO,");
			sql.append(" 	TGFEMP EMP,");
			sql.append(" 	TSIEMP EMP2");

			// Compiled Filter
			CompiledCriteria compiledFilter = null;
			// Both stay null when the map is empty or lacks the key, which skips every filter step
			// further down.
			CompiledCriteria compiledFilterItem = null;

			// The FROM fragments must be appended here, before the WHERE keyword, because the SQL
			// is built strictly left to right; each fragment is added verbatim after TSIEMP EMP2.
			if(!mapFilter.isEmpty()) {

				compiledFilter = (CompiledCriteria) mapFilter.get("filtroCabecalhoNota");

				if(compiledFilter != null) {
					if(compiledFilter.getFrom() != null) {
						sql.append(compiledFilter.getFrom());
					}
				}

				compiledFilterItem = (CompiledCriteria) mapFilter.get("filtroItemNota");

				if(compiledFilterItem != null) {
					if(compiledFilterItem.getFrom() != null) {
						sql.append(compiledFilterItem.getFrom());
					}
				}
			}
			// Fim Compiled Filter

			sql.append(" WHERE ");
			sql.append(" 	TGFCAB.NUNOTA = ITE.NUNOTA AND ");
			sql.append(" 	TGFCAB.TIPMOV = 'P' AND ");
			sql.append(" 	TGFCAB.STATUSNOTA = 'L' AND ");
			sql.append(" 	TGFCAB.PENDENTE = 'S' AND ");
			sql.append(" 	ITE.PENDENTE = 'S' AND ");
			sql.append(" 	TGFCAB.CODEMP = EMP.CODEMP AND ");
			sql.append(" 	EMP2.CODEMP = EMP.CODEMP AND ");
			sql.append(" 	TGFCAB.CODPARC = PAR.CODPARC AND ");
			sql.append(" 	TGFCAB.CODTIPVENDA  = TPV.CODTIPVENDA AND ");
			// TGFTPV and TGFTOP are joined on code and timestamp together, pairing each header
			// with the row matching both its code and its DHTIPVENDA or DHTIPOPER.
			sql.append(" 	TGFCAB.DHTIPVENDA = TPV.DHALTER AND ");
			sql.append(" 	TGFCAB.CODTIPOPER  = TPO.CODTIPOPER AND ");
			sql.append(" 	TGFCAB.DHTIPOPER = TPO.DHALTER AND ");
			sql.append(" 	ITE.CODPROD = ? AND ");
			// Each addParameter call directly follows its ?, which keeps the positional binding
			// aligned through all the optional clauses below.
			nativeSQL.addParameter(codProd);
			sql.append(" 	PRO.CODPROD = ITE.CODPROD AND ");
			sql.append(" 	ITE.QTDNEG > 0");

			// Every optional clause appends its ? and its value in the same step, so skipping one
			// clause drops both together.
			if(dtInicial != null) {
				sql.append(" AND TGFCAB.DTNEG >= ? ");
				nativeSQL.addParameter(dtInicial);
			}

			if(dtFinal != null) {
				sql.append(" AND TGFCAB.DTNEG <= ? ");
				nativeSQL.addParameter(dtFinal);
			}

			if(codEmp != null) {
				sql.append(" AND TGFCAB.CODEMP = ? ");
				nativeSQL.addParameter(codEmp);
			}

			if(ordemCarga != null) {
				sql.append(" AND TGFCAB.ORDEMCARGA = ? ");
				nativeSQL.addParameter(ordemCarga);
			}

			if(utilizaLocal && codLocal != null) {
				sql.append(" AND ITE.CODLOCALORIG = ? ");
				nativeSQL.addParameter(codLocal);
			}

			if(utilizaControle && controle!=null) {
				sql.append(" AND ITE.CONTROLE = ? ");
				nativeSQL.addParameter(controle);
			}

			// The filter text is wrapped in parentheses so any OR inside it stays grouped under
			// the preceding ANDs. Its parameters are bound last because its text comes after all
			// fixed placeholders.
			if(compiledFilter != null) {
				if(compiledFilter.getWhere() != null) {
					sql.append(" AND ( ");
					sql.append(compiledFilter.getWhere());
					sql.append(" ) ");
					nativeSQL.addParameter(compiledFilter.getParams());
				}
			}

			if(compiledFilterItem != null) {
				if(compiledFilterItem.getWhere() != null) {
					sql.append(" AND ( ");
					sql.append(compiledFilterItem.getWhere());
					sql.append(" ) ");
					nativeSQL.addParameter(compiledFilterItem.getParams());
				}
			}

			ResultSet rs = nativeSQL.executeQuery(sql);

			Element pedidos = new Element("pedidos");

			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

			// BigDecimal.divide without a MathContext throws ArithmeticException on a
			// non-terminating quotient such as 10/3. With 64 digits and HALF_UP the divisions
			// below always produce a value.
			MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

			while(rs.next()) {

				Element pedido = new Element("pedido");

				String codVolNota = rs.getString("CODVOLNOTA");
				String codVolCompra = rs.getString("CODVOLCOMPRA");
				String strControle = rs.getString("CONTROLE");

				Timestamp dtNeg = rs.getTimestamp("DTNEG");
				// Null quantity columns become zero so the subtraction and conversions below never
				// operate on null.
				BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDNEG"));
				BigDecimal qtdConferida = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA"));
				BigDecimal qtdEntregue = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDENTREGUE"));
				// The pending quantity, for example QTDNEG 10 with QTDENTREGUE 0 gives 10.
				BigDecimal diferenca = qtdNeg.subtract(qtdEntregue);

				Timestamp dtInicio = rs.getTimestamp("DTINICIO");
				Timestamp dtPrevent = rs.getTimestamp("DTPREVENT");

				XMLUtils.addContentElement(pedido, "CODPARC", rs);
				XMLUtils.addContentElement(pedido, "NOMEPARC", rs);
				XMLUtils.addContentElement(pedido, "RAZAOSOCIAL", rs);
				XMLUtils.addContentElement(pedido, "NUMNOTA", rs);

				if(dtNeg != null) {
					XMLUtils.addContentElement(pedido, "DTNEG", dtFormat.format(dtNeg));
				}

				if(dtInicio != null) {
					XMLUtils.addContentElement(pedido, "DTINICIO", dtFormat.format(dtInicio));
				}

				if(dtPrevent != null) {
					XMLUtils.addContentElement(pedido, "DTPREVENT", dtFormat.format(dtPrevent));
				}

				XMLUtils.addContentElement(pedido, "CODEMP", rs);
				XMLUtils.addContentElement(pedido, "NOMEFANTASIA", rs);
				XMLUtils.addContentElement(pedido, "NUNOTA", rs);
				XMLUtils.addContentElement(pedido, "FATURAR", rs);
				XMLUtils.addContentElement(pedido, "QTDWMS", rs);
				XMLUtils.addContentElement(pedido, "CODTIPOPER", rs);
				XMLUtils.addContentElement(pedido, "DESCROPER", rs);
				XMLUtils.addContentElement(pedido, "VLRTOT", rs);
				XMLUtils.addContentElement(pedido, "VLRIPI", rs);
				XMLUtils.addContentElement(pedido, "VLRDESC", rs);
				XMLUtils.addContentElement(pedido, "CODPROD", rs);
				XMLUtils.addContentElement(pedido, "SEQUENCIA", rs);
				XMLUtils.addContentElement(pedido, "CODLOCALORIG", rs);
				XMLUtils.addContentElement(pedido, "CONTROLE", rs);
				XMLUtils.addContentElement(pedido, "CODTIPVENDA", rs);
				XMLUtils.addContentElement(pedido, "DESCRTIPVENDA", rs);
				XMLUtils.addContentElement(pedido, "CODVOLCOMPRA", rs);
				XMLUtils.addContentElement(pedido, "CODVOLNOTA", rs);
				XMLUtils.addContentElement(pedido, "EMPUTILIZAWMS", rs);
				XMLUtils.addContentElement(pedido, "TOPUTILIZAWMS", rs);
				XMLUtils.addContentElement(pedido, "VLRNOTA", rs);
				XMLUtils.addContentElement(pedido, "TIPMOV",  rs);
				XMLUtils.addContentElement(pedido, "DESCRPROD",  rs);

				// Looks up the product's alternative unit for the purchase unit code; codProd is
				// the same for every row because the query is filtered on it. With no matching
				// unit, QTDCPR is omitted.
				DynamicVO volAlterCompr = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVolCompra, strControle);
				if(volAlterCompr!=null) {
					String multDiv = (String) volAlterCompr.getProperty("DIVIDEMULTIPLICA");
					BigDecimal qtd = (BigDecimal) volAlterCompr.getProperty("QUANTIDADE");

					// Example with diferenca 10 and QUANTIDADE 12: DIVIDEMULTIPLICA "D" gives
					// 10*12 = 120, and any other value gives 10/12, about 0.8333 carried to 64
					// digits.
					if("D".equals(multDiv)) {
						XMLUtils.addContentElement(pedido, "QTDCPR", diferenca.multiply(qtd));
					}
					else {
						XMLUtils.addContentElement(pedido, "QTDCPR", diferenca.divide(qtd, mathContext));
					}
				}

				// Same conversion as above, but into the note's own unit, written as QDENOTA.
				DynamicVO volAlterNota = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVolNota, strControle);
				if(volAlterNota!=null) {
					String multDiv = (String) volAlterNota.getProperty("DIVIDEMULTIPLICA");
					BigDecimal qtd = (BigDecimal) volAlterNota.getProperty("QUANTIDADE");

					if("D".equals(multDiv)) {
						XMLUtils.addContentElement(pedido, "QDENOTA", diferenca.multiply(qtd));
						// With exibirQtdUnidadePedido set, the displayed quantities are also
						// restated in that unit. diferenca is recomputed from the converted values
						// rather than converted on its own.
						if(exibirQtdUnidadePedido) {
							qtdNeg = qtdNeg.multiply(qtd);
							qtdEntregue = qtdEntregue.multiply(qtd);
							qtdConferida = qtdConferida.multiply(qtd);
							diferenca = qtdNeg.subtract(qtdEntregue);
						}
					}
					else {
						XMLUtils.addContentElement(pedido, "QDENOTA", diferenca.divide(qtd, mathContext));
						if(exibirQtdUnidadePedido) {
							qtdNeg = qtdNeg.divide(qtd, mathContext);

							// A zero qtdEntregue is left as it is; dividing zero would give zero
							// anyway.
							if(qtdEntregue.doubleValue() != 0) {
								qtdEntregue =  qtdEntregue.divide(qtd, mathContext);
							}
							qtdConferida = qtdConferida.divide(qtd, mathContext);
							diferenca = qtdNeg.subtract(qtdEntregue);
						}
					}
				}

				// These four are written after the conversion, so they carry converted values when
				// the flag applies, while the earlier columns copied from the result set stay in
				// stored units.
				XMLUtils.addContentElement(pedido, "DIFERENCA", diferenca);
				XMLUtils.addContentElement(pedido, "QTDCONFERIDA", qtdConferida);
				XMLUtils.addContentElement(pedido, "QTDENTREGUE", qtdEntregue);
				XMLUtils.addContentElement(pedido, "QTDNEG", qtdNeg);

				pedidos.addContent(pedido);
			}

			ctx.getBodyElement().addContent(pedidos);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns header fields of one note as a <pedido>; a note that does not exist yields an empty
	 * <pedido> instead of an error. Dotted property names such as Parceiro.NOMEPARC read fields of
	 * related entities through the header VO.
	 */
	public void getCabecalhoPedido(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {

			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(parans, "nuNota");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			DynamicVO cabVO = null;
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");

			try {
				cabVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNota});
			}
			catch(FinderException e) {
				// Sem cabeçalho, devolve o pedido vazio.
			}

			Element pedido = new Element("pedido");

			if(cabVO != null) {
				XMLUtils.addContentElement(pedido, "CODPARC", cabVO.getProperty("CODPARC"));
				XMLUtils.addContentElement(pedido, "NOMEPARC", cabVO.getProperty("Parceiro.NOMEPARC"));
				XMLUtils.addContentElement(pedido, "NUMNOTA", cabVO.getProperty("NUMNOTA"));
				XMLUtils.addContentElement(pedido, "VLRNOTA", cabVO.getProperty("VLRNOTA"));
				XMLUtils.addContentElement(pedido, "DTNEG", dtFormat.format(cabVO.getProperty("DTNEG")));
				XMLUtils.addContentElement(pedido, "CODEMP", cabVO.getProperty("CODEMP"));
				XMLUtils.addContentElement(pedido, "TIPMOV", cabVO.getProperty("TIPMOV"));
				XMLUtils.addContentElement(pedido, "NOMEFANTASIA", cabVO.getProperty("Empresa.NOMEFANTASIA"));
				XMLUtils.addContentElement(pedido, "NUNOTA", cabVO.getProperty("NUNOTA"));
				XMLUtils.addContentElement(pedido, "CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
				XMLUtils.addContentElement(pedido, "DESCROPER", cabVO.getProperty("TipoOperacao.DESCROPER"));
				XMLUtils.addContentElement(pedido, "CODTIPVENDA", cabVO.getProperty("CODTIPVENDA"));
				XMLUtils.addContentElement(pedido, "DESCRTIPVENDA", cabVO.getProperty("TipoNegociacao.DESCRTIPVENDA"));
			}

			ctx.getBodyElement().addContent(pedido);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Builds the per-product summary from the queItens.sql resource by replacing placeholder
	 * comments in its text. The replacements add production columns, per-company or total stock
	 * columns, the compiled user filters and an optional HAVING clause for insufficient stock.
	 * Tagged optional blocks are then uncommented and their parameters bound. Each result row
	 * becomes a <produto> with unit conversion and a TOTALPRODUZIR figure.
	 */
	public void getProdutos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {


			Element parans = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parans");
			Timestamp dtInicial = XMLUtils.getAttributeAsTimestamp(parans, "dtInicial");
			Timestamp dtFinal = XMLUtils.getAttributeAsTimestamp(parans, "dtFinal");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parans, "codEmp");
			BigDecimal ordemCarga = XMLUtils.getAttributeAsBigDecimal(parans, "ordemCarga");
			// listaProdutos is bound below as one string parameter when not empty, not split into
			// separate values.
			String strlistaProdutos = XMLUtils.getAttributeAsString(parans, "listaProdutos");

			MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

			boolean utilizaLocal = (boolean) MGECoreParameter.getParameter("com.utiliza.local");
			boolean controle = (boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			// Only affects per-company stock, where it restricts TGFEST rows to CODPARC 0.
			boolean parceiroPadraoCortePedido = MGECoreParameter.getParameterAsBoolean("mgecom.parceiro.padrao.cons.corte.pedido");

			//Configuracoes de telas
			getConfig(ctx);
			// getConfig appended its <config> to the body, and it is read back here. getConfig
			// opens and closes its own JapeSession, so it runs before this method opens hnd.
			Element configEle = ctx.getBodyElement().getChild("config");

			boolean exibirEstqPorEmpresa = false;
			boolean exibirEstqTotal = false;
			boolean exibirInsuficiente = false;
			boolean estoqueReserva = false;

			// Each display option is true only for the exact value "S"; a missing config or
			// attribute leaves it false.
			if(configEle != null) {
				exibirEstqPorEmpresa = "S".equals(XMLUtils.getAttributeAsString(configEle, "estqPorEmpresa"));
				exibirEstqTotal = "S".equals(XMLUtils.getAttributeAsString(configEle, "estqTotal"));
				exibirInsuficiente = "S".equals(XMLUtils.getAttributeAsString(configEle, "estqInsuficiente"));
				estoqueReserva = "S".equals(XMLUtils.getAttributeAsString(configEle, "estqReserva"));
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();

			Map<String, CompiledCriteria> mapFilter = getPersonalizedFilter(parans, dwfFacade);

			NativeSql nativeSQL = new NativeSql(jdbcWrapper);
			// All replacements and removeSQLComment calls below edit this loaded text before it is
			// executed once at the end.
			nativeSQL.loadSql(getClass(), "queItens.sql");

			//INICIO CONTROLE DE FUNCIONALIDADE DE INFORMAÇÕES DE PRODUÇÃO DO TIPO PROGRAMADA/ADIADA (MATERIAIS PENDENTES DAS ORDENS DE PRODUÇÃO DO TIPO PROGRAMADA/ADIADA)

			boolean utilizaInfoProducaoMeldariaW = MGECoreParameter.getParameterAsBoolean("com.atualiza.calc.producao.programada.adiada.pendente");

			//SE ESTIVER HABILITADO FUNCIONALIDADE DE INFORMAÇÕES DE PRODUÇÃO PROGRAMADA/ADIADA
			if(MGECoreParameter.getParameterAsBoolean("mgecom.mostrar.informacoes.producao.programada.adiada")) {

				//SE ESTIVER HABILITADO FUNCIONALIDADE DO CALCULO DE MATERIAIS PENDENTES DA ORDEM DE PRODUÇÃO
				if(utilizaInfoProducaoMeldariaW) {

					// Each placeholder becomes a select-list column ending in a comma, so further
					// columns must follow it in the SQL. Here the values are sums from production
					// orders in the given statuses.
					StringUtils.replaceString("/* ${PRODPROGDIA} */", getInformacoesProducaoMeldariaW(OP_CRIADA_E_PROGRAMADA, "PRODPROGDIA"), nativeSQL.getSqlBuf(), false);
					StringUtils.replaceString("/* ${PRODADIADADIA} */", getInformacoesProducaoMeldariaW(OP_SUSPENSA, "PRODADIADADIA"), nativeSQL.getSqlBuf(), false);
					StringUtils.replaceString("/* ${PRODPENDENTE} */", getInformacoesProducaoMeldariaW(OP_EM_ANDAMENTO, "PRODPENDENTE"), nativeSQL.getSqlBuf(), false);

				}//CASO CONTRÁRIO, USA OS CAMPOS CALCULADOS PELAS NOTAS DE PRODUÇÃO
				else {

					// Note-based sums are used instead. PRODPENDENTE is fixed to 0 because
					// TOTALPRODUZIR in this mode comes from PRODPROGDIA minus PRODADIADADIA.
					StringUtils.replaceString("/* ${PRODPROGDIA} */", getCampoProdProgDia(), nativeSQL.getSqlBuf(), false);
					StringUtils.replaceString("/* ${PRODADIADADIA} */", getCampoProdAdiadaDia(), nativeSQL.getSqlBuf(), false);
					StringUtils.replaceString("/* ${PRODPENDENTE} */", " 0 AS PRODPENDENTE, ", nativeSQL.getSqlBuf(), false);
				}

			} else {
				// The columns are still emitted as literal zeros because the result loop reads all
				// three by name.
				StringUtils.replaceString("/* ${PRODPROGDIA} */", " 0 AS PRODPROGDIA, ", nativeSQL.getSqlBuf(), false);
				StringUtils.replaceString("/* ${PRODADIADADIA} */", " 0 AS PRODADIADADIA, ", nativeSQL.getSqlBuf(), false);
				StringUtils.replaceString("/* ${PRODPENDENTE} */", " 0 AS PRODPENDENTE, ", nativeSQL.getSqlBuf(), false);
			}

			// Estoque por empresa / total
			StringBuffer sqlBuf = nativeSQL.getSqlBuf();

			CompiledCriteria compiledFilterEstoque = null;
			StringBuffer whereCompFilterEst = null;
			Collection paramsFiltroEstoque = null;

			if(!mapFilter.isEmpty()) {
				compiledFilterEstoque = (CompiledCriteria) mapFilter.get("filtroEstoque");

				// The stock filter text is built once here and then reused in up to three places
				// below, once per stock mode that is on.
				if((compiledFilterEstoque != null) && (compiledFilterEstoque.getWhere() != null)) {
					whereCompFilterEst = new StringBuffer();
					whereCompFilterEst.append(" AND ( ");
					whereCompFilterEst.append(compiledFilterEstoque.getWhere());
					whereCompFilterEst.append(" ) ");

					// EST.CODLOCAL and EST.CONTROLE are rewritten to item columns, so those
					// conditions test the order item's location and batch. For example,
					// "EST.CODLOCAL = ?" becomes "ITE.CODLOCALORIG = ?".
					StringUtils.replaceString("EST.CODLOCAL", "ITE.CODLOCALORIG", whereCompFilterEst, true);
					StringUtils.replaceString("EST.CONTROLE", "ITE.CONTROLE", whereCompFilterEst, true);
					paramsFiltroEstoque = compiledFilterEstoque.getParams();
				}
			}

			if(exibirEstqPorEmpresa) {
				StringUtils.replaceString("/*SEL_EST_EMP*/", " ,EST.CODEMP,SEMP.NOMEFANTASIA,EST.ESTOQUE /*EST_RESERV - EST.RESERVADO EST_RESERV*/ AS ESTOQUE ", sqlBuf, false);
				StringUtils.replaceString("/*FROM_EST_EMP*/", " ,TSIEMP SEMP,TGFEST EST ", sqlBuf, false);
				StringBuffer whereEstEmp = new StringBuffer();
				whereEstEmp.append(" AND EST.CODPROD = ITE.CODPROD");
				whereEstEmp.append(" AND EST.CODEMP = ITE.CODEMP");
				whereEstEmp.append(" AND SEMP.CODEMP = ITE.CODEMP");
				// These stay as tagged comments until removeSQLComment activates them near the
				// end, when utilizaLocal or the controle flag is on.
				whereEstEmp.append(" /*EST_LOCAL AND EST.CODLOCAL = ITE.CODLOCALORIG EST_LOCAL*/");
				whereEstEmp.append(" /*EST_CONTROLE AND EST.CONTROLE = ITE.CONTROLE EST_CONTROLE*/");

				if(whereCompFilterEst != null) {
					StringUtils.replaceString("/*WHERE_COMPILED_FILTER_ESTOQUE*/", whereCompFilterEst.toString(), sqlBuf, true);

					if(paramsFiltroEstoque != null) {
						// The stock filter's parameters are bound here for the per-company copy of
						// its text; the total-stock and HAVING copies bind them again.
						nativeSQL.addParameter(paramsFiltroEstoque);
					}
				}

				StringUtils.replaceString("/*WHERE_EST_EMP*/", whereEstEmp.toString(), sqlBuf, false);
				StringUtils.replaceString("/*ORD_EST_EMP*/", " ,EST.ESTOQUE,EST.RESERVADO,EST.CODEMP,SEMP.NOMEFANTASIA ", sqlBuf, false);


				if(parceiroPadraoCortePedido) {
					StringBuffer whereEstCodParc = new StringBuffer();
					// Restricts per-company stock rows to CODPARC 0 when
					// mgecom.parceiro.padrao.cons.corte.pedido is on.
					whereEstCodParc.append(" AND EST.CODPARC IN (0) ");
					if(whereEstCodParc != null) { StringUtils.replaceString("/*WHERE_FILTER_CODPARC*/", whereEstCodParc.toString(), sqlBuf, true); }
				}
			}

			if(whereCompFilterEst != null) {
				// This runs after the per-company replacement above has used the EST version. It
				// renames the alias to EST1 for the total-stock subqueries, rewriting only the
				// qualified "EST." references in the filter text.
				StringUtils.replaceString("EST.", "EST1.", whereCompFilterEst, true);
			}

			// Total stock is a correlated subquery summing EST1.ESTOQUE over every stock row of
			// the item's product, optionally limited by location, batch and the stock filter. If
			// the filter has one parameter and both stock modes are on, that parameter is bound
			// twice, once per copy of the filter text.
			if(exibirEstqTotal) {
				StringBuffer selEstTotal = new StringBuffer();
				selEstTotal.append(" ,nullValue((SELECT SUM(EST1.ESTOQUE /*EST_RESERV - EST1.RESERVADO EST_RESERV*/)");
				selEstTotal.append(" FROM TGFEST EST1");
				selEstTotal.append(" WHERE");
				selEstTotal.append(" 	EST1.CODPROD = ITE.CODPROD");
				selEstTotal.append(" 	/*EST_LOCAL AND EST1.CODLOCAL = ITE.CODLOCALORIG EST_LOCAL*/");
				selEstTotal.append(" 	/*EST_CONTROLE AND EST1.CONTROLE = ITE.CONTROLE EST_CONTROLE*/");

				if(whereCompFilterEst != null) {
					selEstTotal.append(whereCompFilterEst.toString());

					if(paramsFiltroEstoque != null) {
						nativeSQL.addParameter(paramsFiltroEstoque);
					}
				}

				// Closes the subquery and the nullValue call, then names the column ESTOQUE, the
				// same name the per-company mode uses.
				selEstTotal.append(" ),0)");
				selEstTotal.append(" AS ESTOQUE");

				StringUtils.replaceString("/*SEL_EST_TOTAL*/", selEstTotal.toString(), sqlBuf, false);
			}
			// Fim Estoque por empresa / total

			// Default Compiled Filter
			CompiledCriteria compiledDefaultFilter = null;

			// The default header filter, compiled under user zero in getPersonalizedFilter,
			// applies whenever it has a WHERE part, even without a <filtros> element in the
			// request.
			if(!mapFilter.isEmpty()) {
				compiledDefaultFilter = (CompiledCriteria) mapFilter.get("filtroPadraoCabecalhoNota");

				if((compiledDefaultFilter != null) && (compiledDefaultFilter.getWhere() != null)) {
					StringBuffer whereCompFilter = new StringBuffer();
					whereCompFilter.append(" AND ( ");
					whereCompFilter.append(compiledDefaultFilter.getWhere());
					whereCompFilter.append(" ) ");

					StringUtils.replaceString("/*WHERE_DEFAULT_COMPILED_FILTER*/", whereCompFilter.toString(), sqlBuf, true);
					nativeSQL.addParameter(compiledDefaultFilter.getParams());
				}
			}
			// Fim Default Compiled Filter

			// Compiled Filter
			CompiledCriteria compiledFilter = null;
			CompiledCriteria compiledFilterItem = null;

			// The user's header and item filters fill their own placeholders. FROM fragments go in
			// as they are; WHERE parts are wrapped in parentheses and their parameters appended.
			if(!mapFilter.isEmpty()) {

				compiledFilter = (CompiledCriteria) mapFilter.get("filtroCabecalhoNota");

				if(compiledFilter != null) {
					if(compiledFilter.getFrom() != null) {
						StringUtils.replaceString("/*FROM_COMPILED_FILTER*/", compiledFilter.getFrom(), sqlBuf, true);
					}
					if(compiledFilter.getWhere() != null) {
						StringBuffer whereCompFilter = new StringBuffer();
						whereCompFilter.append(" AND ( ");
						whereCompFilter.append(compiledFilter.getWhere());
						whereCompFilter.append(" ) ");
						StringUtils.replaceString("/*WHERE_COMPILED_FILTER*/", whereCompFilter.toString(), sqlBuf, true);
						nativeSQL.addParameter(compiledFilter.getParams());
					}
				}

				compiledFilterItem = (CompiledCriteria) mapFilter.get("filtroItemNota");

				if(compiledFilterItem != null) {
					if(compiledFilterItem.getFrom() != null) {
						StringUtils.replaceString("/*FROM_COMPILED_FILTER_ITEM*/", compiledFilterItem.getFrom(), sqlBuf, true);
					}
					if(compiledFilterItem.getWhere() != null) {
						StringBuffer whereCompFilter = new StringBuffer();
						whereCompFilter.append(" AND ( ");
						whereCompFilter.append(compiledFilterItem.getWhere());
						whereCompFilter.append(" ) ");
						StringUtils.replaceString("/*WHERE_COMPILED_FILTER_ITEM*/", whereCompFilter.toString(), sqlBuf, true);
						nativeSQL.addParameter(compiledFilterItem.getParams());
					}
				}
			}
			// Fim Compiled Filter

			//Estoque total com estoque insuficiente
			if(exibirEstqTotal && exibirInsuficiente) {
				StringBuffer havEstInsuf = new StringBuffer();
				havEstInsuf.append(" HAVING SUM(ITE.QTDNEG - ITE.QTDENTREGUE - ITE.QTDCONFERIDA) >");
				havEstInsuf.append(" 	nullValue((SELECT SUM(EST1.ESTOQUE /*EST_RESERV - EST1.RESERVADO EST_RESERV*/)");
				havEstInsuf.append(" 	FROM TGFEST EST1");
				havEstInsuf.append(" 	WHERE");
				havEstInsuf.append(" 		EST1.CODPROD = ITE.CODPROD");
				havEstInsuf.append(" 		/*EST_LOCAL AND EST1.CODLOCAL = ITE.CODLOCALORIG EST_LOCAL*/");
				havEstInsuf.append(" 		/*EST_CONTROLE AND EST1.CONTROLE = ITE.CONTROLE EST_CONTROLE*/");

				if(whereCompFilterEst != null) {
					havEstInsuf.append(whereCompFilterEst.toString());

					if(paramsFiltroEstoque != null) {
						nativeSQL.addParameter(paramsFiltroEstoque);
					}
				}

				havEstInsuf.append(" ), 0)");

				StringUtils.replaceString("/*HAV_EST_INSUF*/", havEstInsuf.toString(), sqlBuf, false);
			}

			// Each optional block is uncommented and its value appended in this fixed order, after
			// all filter parameters bound above.
			if(dtInicial != null) {
				nativeSQL.removeSQLComment("DT_INI");
				nativeSQL.addParameter(dtInicial);
			}

			if(dtFinal != null) {
				nativeSQL.removeSQLComment("DT_FIN");
				nativeSQL.addParameter(dtFinal);
			}

			if(codEmp != null) {
				nativeSQL.removeSQLComment("COD_EMP");
				nativeSQL.addParameter(codEmp);
			}

			if(ordemCarga != null) {
				nativeSQL.removeSQLComment("ORD_CARG");
				nativeSQL.addParameter(ordemCarga);
			}

			if(StringUtils.isNotEmpty(strlistaProdutos)) {
				nativeSQL.removeSQLComment("COD_PROD");
				nativeSQL.addParameter(strlistaProdutos);
			}//COD_PROD

			// These three blocks take no parameters; they only enable the reserved-stock
			// subtraction and the location and batch matches in the stock SQL.
			if(estoqueReserva) {
				nativeSQL.removeSQLComment("EST_RESERV");
			}//EST_RESERV

			if(utilizaLocal) {
				nativeSQL.removeSQLComment("EST_LOCAL");
			}//EST_LOCAL

			if(controle) {
				nativeSQL.removeSQLComment("EST_CONTROLE");
			}//EST_CONTROLE


			ResultSet rs = nativeSQL.executeQuery();

			Element produtos = new Element("produtos");

			while(rs.next()) {

				Element produto = new Element("produto");

				// CODPROD, QTD, the production columns and CODLOCALORIG are read into variables
				// because they are used again below for conversions and lookups.
				BigDecimal codProd = rs.getBigDecimal("CODPROD");
				BigDecimal qtd = rs.getBigDecimal("QTD");
				BigDecimal prodProgDia = rs.getBigDecimal("PRODPROGDIA");
				BigDecimal prodAdiadaDia = rs.getBigDecimal("PRODADIADADIA");
				BigDecimal prodPendente = rs.getBigDecimal("PRODPENDENTE");
				BigDecimal codLocal = rs.getBigDecimal("CODLOCALORIG");

				String codVolCompra = rs.getString("CODVOLCOMPRA");
				String strControle = rs.getString("CONTROLE");

				// One LocalFinanceiro lookup per row, by the item's origin location, to supply
				// DESCRLOCAL.
				DynamicVO localVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", codLocal);

				XMLUtils.addContentElement(produto, "DESCRLOCAL", localVO.asString("DESCRLOCAL"));
				XMLUtils.addContentElement(produto, "CODPROD", codProd);
				XMLUtils.addContentElement(produto, "DESCRPROD", rs);
				XMLUtils.addContentElement(produto, "QTDENTREGUE", rs);

				XMLUtils.addContentElement(produto, "REFERENCIA", rs);
				XMLUtils.addContentElement(produto, "MARCA", rs);
				XMLUtils.addContentElement(produto, "LOCALIZACAO", rs);
				XMLUtils.addContentElement(produto, "CODGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "DESCRGRUPOPROD", rs);
				XMLUtils.addContentElement(produto, "COMPLDESC", rs);
				XMLUtils.addContentElement(produto, "CODLOCALORIG", codLocal);
				XMLUtils.addContentElement(produto, "CONTROLE", strControle);
				XMLUtils.addContentElement(produto, "CODVOL", rs);
				XMLUtils.addContentElement(produto, "QTD", qtd);
				XMLUtils.addContentElement(produto, "QTDLIQ", rs);
				XMLUtils.addContentElement(produto, "DIFERENCA", rs);
				XMLUtils.addContentElement(produto, "CORTE", rs);
				XMLUtils.addContentElement(produto, "QTDWMS", rs);
				XMLUtils.addContentElement(produto, "QTDLIQWMS", rs);
				XMLUtils.addContentElement(produto, "CODVOLCOMPRA", codVolCompra);
				XMLUtils.addContentElement(produto, "PRODPROGDIA", prodProgDia);
				XMLUtils.addContentElement(produto, "PRODADIADADIA", prodAdiadaDia);
				XMLUtils.addContentElement(produto, "UTILIZAWMS", rs);
				XMLUtils.addContentElement(produto, "BALANCA", rs);

				// ESTOQUE exists only when a stock mode added it to the select, and CODEMP and
				// NOMEFANTASIA only in per-company mode, matching the columns replaced in above.
				if((exibirEstqPorEmpresa) || (exibirEstqTotal)) {
					XMLUtils.addContentElement(produto, "ESTOQUE", rs);

					if(exibirEstqPorEmpresa) {
						XMLUtils.addContentElement(produto, "CODEMP", rs);
						XMLUtils.addContentElement(produto, "NOMEFANTASIA", rs);
					}
				}

				// Converts QTD into the purchase unit as in getPedidos, then rounds to two
				// decimals. For example QTD 7 with QUANTIDADE 3 and a non-"D" rule gives 7/3,
				// about 2.3333, written as 2.33.
				DynamicVO volAlterCompr = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVolCompra, strControle);

				if(volAlterCompr!=null) {

					String multDiv = (String) volAlterCompr.getProperty("DIVIDEMULTIPLICA");
					BigDecimal qtdVolAlt = (BigDecimal) volAlterCompr.getProperty("QUANTIDADE");
					BigDecimal convertido;

					if("D".equals(multDiv)) {
						convertido = qtd.multiply(qtdVolAlt);
					}
					else {
						convertido = qtd.divide(qtdVolAlt, mathContext);
					}

					XMLUtils.addContentElement(produto, "QTDCPR", BigDecimalUtil.getRounded(convertido, 2));
				}

				//Se estiver habilitada a funcionalidade de informações de produção do tipo 'Programada/Adiada'
				if(utilizaInfoProducaoMeldariaW) {
					// With production-order data, TOTALPRODUZIR is PRODPENDENTE. Otherwise it is
					// PRODPROGDIA minus PRODADIADADIA, for example 50 - 20 = 30. When the display
					// option is off, both columns are literal zeros and the difference is 0.
					XMLUtils.addContentElement(produto, "TOTALPRODUZIR", prodPendente);
				} else {
					XMLUtils.addContentElement(produto, "TOTALPRODUZIR", prodProgDia.subtract(prodAdiadaDia));
				}

				produtos.addContent(produto);
			}

			ctx.getBodyElement().addContent(produtos);

		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Método que retorna a especificação do campo 'PRODPROGDIA' para quando não estiver utilizando a funcionalidade
	 * de informações de produção programadas / adiadas.
	 *
	 * @return String Campo 'PRODPROGDIA'
	 */
	private String getCampoProdProgDia() {

		// Sums QTDNEG, or BASESUBSTIT where QTDNEG is 0, over TGFITE rows of TGFCAB notes with
		// TIPMOV 'F' and STATUSNOTA other than 'L'. The subquery is correlated on ITE.CODPROD, so
		// it only works where the outer query aliases TGFITE as ITE. The trailing ", " lets it
		// replace a placeholder that precedes other columns.
		StringBuilder prodProgDia = new StringBuilder();

		prodProgDia.append(" nullValue((SELECT");
		prodProgDia.append("               SUM(CASE WHEN (ITEP.QTDNEG = 0) THEN ITEP.BASESUBSTIT ELSE ITEP.QTDNEG END)");
		prodProgDia.append("            FROM");
		prodProgDia.append("               TGFCAB CABP,");
		prodProgDia.append("               TGFITE ITEP");
		prodProgDia.append("            WHERE");
		// A note counts when either its DTMOV or its DTADIAM equals dbDate().
		prodProgDia.append("               ((CABP.DTMOV = dbDate()) OR (CABP.DTADIAM = dbDate())) AND");
		prodProgDia.append("               CABP.TIPMOV = 'F' AND");
		prodProgDia.append("               CABP.STATUSNOTA <> 'L' AND");
		prodProgDia.append("               CABP.NUNOTA = ITEP.NUNOTA AND");
		prodProgDia.append("               ITEP.USOPROD = 'V' AND");
		prodProgDia.append("               ITEP.CODPROD = ITE.CODPROD AND");
		// Only items whose SEQUENCIA appears as SEQUENCIAORIG in TGFVAR rows of the same note, as
		// both NUNOTA and NUNOTAORIG, are summed.
		prodProgDia.append("               ITEP.SEQUENCIA IN (SELECT DISTINCT VAR.SEQUENCIAORIG");
		prodProgDia.append("                                  FROM TGFVAR VAR");
		prodProgDia.append("                                  WHERE");
		prodProgDia.append("                                     VAR.NUNOTA = ITEP.NUNOTA AND");
		prodProgDia.append("                                     VAR.NUNOTAORIG = ITEP.NUNOTA)),0) AS PRODPROGDIA, ");

		return prodProgDia.toString();
	}

	/**
	 * Método que retorna a especificação do campo 'PRODADIADADIA' para quando não estiver utilizando a funcionalidade
	 * de informações de produção programadas / adiadas.
	 *
	 * @return String Campo 'PRODADIADADIA'
	 */
	private String getCampoProdAdiadaDia() {

		// Same sum as getCampoProdProgDia, limited to notes with DTMOV equal to dbDate() and a
		// DTADIAM set to a different date. Such a note also satisfies the DTMOV branch of
		// getCampoProdProgDia, so getProdutos subtracting this column removes it from
		// TOTALPRODUZIR.
		StringBuilder prodProgDia = new StringBuilder();

		prodProgDia.append(" nullValue((SELECT");
		prodProgDia.append("               SUM(CASE WHEN (ITEP.QTDNEG = 0) THEN ITEP.BASESUBSTIT ELSE ITEP.QTDNEG END)");
		prodProgDia.append("            FROM");
		prodProgDia.append("               TGFCAB CABP,");
		prodProgDia.append("               TGFITE ITEP");
		prodProgDia.append("            WHERE");
		prodProgDia.append("               CABP.DTMOV = dbDate() AND");
		prodProgDia.append("               CABP.DTADIAM IS NOT NULL AND");
		prodProgDia.append("               CABP.DTADIAM <> dbDate() AND");
		prodProgDia.append("               CABP.STATUSNOTA <> 'L' AND");
		prodProgDia.append("               CABP.TIPMOV = 'F' AND");
		prodProgDia.append("               CABP.NUNOTA = ITEP.NUNOTA AND");
		prodProgDia.append("               ITEP.USOPROD = 'V' AND");
		prodProgDia.append("               ITEP.CODPROD = ITE.CODPROD AND");
		prodProgDia.append("               ITEP.SEQUENCIA IN (SELECT DISTINCT VAR.SEQUENCIAORIG");
		prodProgDia.append("                                   FROM TGFVAR VAR");
		prodProgDia.append("                                   WHERE");
		prodProgDia.append("                                       VAR.NUNOTA = ITEP.NUNOTA AND");
		prodProgDia.append("                                       VAR.NUNOTAORIG = ITEP.NUNOTA)),0) AS PRODADIADADIA, ");

		return prodProgDia.toString();
	}

	/**
	 * Retorna o campo com a soma da quantidade a produzir das ordens de produção nos status informados.
	 */
	private String getInformacoesProducaoMeldariaW(String tipoProducao, String aliasTipoProd) {

		// Sums QTDPRODUZIR over TPRIPA rows whose process status is in tipoProducao and whose
		// CODPRODPA is the outer ITE.CODPROD, aliased as aliasTipoProd with a trailing comma. For
		// example, OP_SUSPENSA with "PRODADIADADIA" yields "... STATUSPROC IN ( 'S' ) ... AS
		// PRODADIADADIA,". Both arguments are placed into the text verbatim, and the only callers
		// pass the class constants and fixed aliases.
		StringBuilder prodProgDia = new StringBuilder();

		prodProgDia.append(" nullValue((SELECT SUM(QTDPRODUZIR)");
		prodProgDia.append(" FROM TPRIPA IPA");
		prodProgDia.append(" INNER JOIN TPRIPROC IPROC ON (IPA.IDIPROC = IPROC.IDIPROC)");
		prodProgDia.append(" WHERE IPROC.STATUSPROC IN ( ");
		prodProgDia.append(tipoProducao);
		prodProgDia.append(" )");
		prodProgDia.append(" AND IPA.CODPRODPA = ITE.CODPROD");
		prodProgDia.append("                                    ),0) AS ");
		prodProgDia.append(aliasTipoProd);
		prodProgDia.append(",");

		return prodProgDia.toString();
	}

	/**
	 * Compiles the saved filters into CompiledCriteria keyed by "filtroPadraoCabecalhoNota",
	 * "filtroCabecalhoNota", "filtroItemNota" and "filtroEstoque". The default header filter is
	 * compiled under user zero on every call. The other three are compiled only when the request
	 * has a <filtros> element, using the current user's saved filter and parameter values from the
	 * same-named child of <filtros>. A key is present only when compilation returned non-null.
	 */
	private Map<String, CompiledCriteria> getPersonalizedFilter(Element parans, EntityFacade dwfFacade) throws MGEModelException {
		CompiledCriteria compiledFilter = null;
		Collection<Object> parameters;
		HashMap<String, CompiledCriteria> mapCompiledFilter = new HashMap<String, CompiledCriteria>();
		FilterInfo filter;

		try {

			Element filtrosElement = parans.getChild("filtros");

			// Entity names mapped to the table aliases the built SQL uses, so compiled criteria
			// refer to PRO, ITE, SEMP, EMP, TPO, LOC and EST instead of table names.
			Map<String, String> manualAliasCab = new HashMap<String, String>();
			manualAliasCab.put("Produto", "PRO");
			manualAliasCab.put("ItemNota", "ITE");
			manualAliasCab.put("Empresa", "SEMP");
			manualAliasCab.put("EmpresaFinanceiro", "EMP");
			manualAliasCab.put("TipoOperacao", "TPO");
			manualAliasCab.put("LocalFinanceiro", "LOC");
			manualAliasCab.put("Estoque", "EST");

			// Default Filter
			String filterDefaultResourceID = "br.com.meldaria.mgecom.mov.cortedepedidos.filtroCabecalhoNota_default";
			// The default filter is stored under user zero, shared by all users and independent of
			// the request.
			FilterInfo filterDefault = new FilterInfo("CabecalhoNota", filterDefaultResourceID, BigDecimal.ZERO);
			filterDefault.setAliases(manualAliasCab);

			CompiledCriteria compiledDefaultFilter = PersonalizedFilterUtil.getCompiledCriteria(dwfFacade, filterDefault);

			if(compiledDefaultFilter != null) {
				mapCompiledFilter.put("filtroPadraoCabecalhoNota", compiledDefaultFilter);
			}
			// Fim Default Filter

			if(filtrosElement != null) {

				// Cabecalho do Filtro
				String filterResourceID = "br.com.meldaria.mgecom.mov.cortedepedidos.filtroCabecalhoNota";
				// The user id comes from ServiceContext.getCurrent(), not from a context passed
				// in, so this must run on a thread bound to the current service call.
				filter = new FilterInfo("CabecalhoNota", filterResourceID, ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
				filter.setAliases(manualAliasCab);

				compiledFilter = PersonalizedFilterUtil.getCompiledCriteria(dwfFacade, filter);

				if(compiledFilter != null) {
					// Request values replace the compiled parameters only when at least one was
					// sent; otherwise the parameters stored with the filter are kept.
					parameters = ParameterUtils.processParameters(filtrosElement.getChild("filtroCabecalhoNota"));

					if(!parameters.isEmpty()) {
						compiledFilter.setParams(parameters);
					}

					mapCompiledFilter.put("filtroCabecalhoNota", compiledFilter);
				}

				//----------------------------------------------------------------------------------------
				// No where do filtro de item, TGFITE é trocado pelo alias ITE
				//----------------------------------------------------------------------------------------

				Map<String, String> manualAliasIte = new HashMap<String, String>();
				manualAliasIte.put("Produto", "PRO");
				manualAliasIte.put("ItemNota", "ITE");

				// Item da Nota do Filtro
				filterResourceID = "br.com.meldaria.mgecom.mov.cortedepedidos.filtroItemNota";
				filter = new FilterInfo("ItemNota", filterResourceID, ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
				filter.setAliases(manualAliasIte);

				compiledFilter = PersonalizedFilterUtil.getCompiledCriteria(dwfFacade, filter);

				if(compiledFilter != null) {
					parameters = ParameterUtils.processParameters(filtrosElement.getChild("filtroItemNota"));

					if(!parameters.isEmpty()) {
						compiledFilter.setParams(parameters);
					}

					// Applied after setParams, so only the WHERE text changes; the FROM part stays
					// as compiled.
					compiledFilter.setWhere(StringUtils.replaceString(compiledFilter.getWhere(), "TGFITE", "ITE"));

					mapCompiledFilter.put("filtroItemNota", compiledFilter);
				}

				//----------------------------------------------------------------------------------------
				// No where do filtro de estoque, TGFEST é trocado pelo alias EST
				//----------------------------------------------------------------------------------------

				Map<String, String> manualAliasEst = new HashMap<String, String>();
				manualAliasIte.put("Estoque", "EST");

				// Estoque do Filtro
				filterResourceID = "br.com.meldaria.mgecom.mov.cortedepedidos.filtroEstoque";
				filter = new FilterInfo("Estoque", filterResourceID, ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID());
				filter.setAliases(manualAliasEst);

				compiledFilter = PersonalizedFilterUtil.getCompiledCriteria(dwfFacade, filter);

				if(compiledFilter != null) {
					parameters = ParameterUtils.processParameters(filtrosElement.getChild("filtroEstoque"));

					if(!parameters.isEmpty()) {
						compiledFilter.setParams(parameters);
					}

					compiledFilter.setWhere(StringUtils.replaceString(compiledFilter.getWhere(), "TGFEST", "EST"));

					mapCompiledFilter.put("filtroEstoque", compiledFilter);
				}

			}  // if Filtro
		}
		catch(Exception e) {
			// Any failure while compiling is rethrown as MGEModelException, so callers get either
			// the full map or an exception.
			MGEModelException.throwMe(e);
		}

		// The map can be empty when no default filter compiles and the request has no <filtros>;
		// callers check isEmpty before reading keys.
		return mapCompiledFilter;
	}

	/**
	 * Clears the cut by setting QTDCONFERIDA to null on each listed item. Only entity access is
	 * used, so no JDBC session is opened. A failure on any item rolls back the ones already
	 * cleared.
	 */
	public void limparCortesPedidos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {

			Element pedidosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection<Element> pedidosList = pedidosElem.getChildren();

			for(Element pedidoElem : pedidosList) {

				// Recupera o item do pedido.
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroNota");

				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroItem");
				PersistentLocalEntity itemPedidoEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] {nuNota, numItem});
				DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();
				itemPedidoVO.setProperty("QTDCONFERIDA", null);
				itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);
			}
		} catch(Exception e) {
			throwExceptionRollingBack(e);
			return;
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the <config> element for the current user under its resourceID, the pair getConfig
	 * later reads. A failure marks the transaction rollback-only before rethrowing.
	 */
	public void salvarConfig(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;
		try {

			Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			String resourceID = XMLUtils.getRequiredAttributeAsString(config, "resourceID");
			// The attribute is removed before saving, so the stored XML holds only the settings
			// themselves.
			config.removeAttribute("resourceID");

			hnd = JapeSession.open();

			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			ConfigUtils.salvarConfig(codUsu, resourceID, config);

		}catch(Exception e) {
			throwExceptionRollingBack(e);
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the cut sent for each listed item. qtdCorte and faturar are optional; a missing
	 * qtdCorte stores null in QTDCONFERIDA, clearing the cut. Quantities sent in the displayed
	 * unit are converted back to the item's unit before validation, and any failure rolls back the
	 * whole request.
	 */
	public void salvarCortesPedidos(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		try {

			Element pedidosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidos");

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

			// A missing codVolPadrao becomes an empty string, so the equals check below never sees
			// null.
			String codVolPadrao = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(pedidosElem, "codVolPadrao"));
			boolean exibirQtdUnidadePedido = XMLUtils.getAttributeAsBoolean(pedidosElem, "exibirQtdUnidadePedido");

			Collection<Element> pedidosList = pedidosElem.getChildren();

			for(Element pedidoElem : pedidosList) {

				// Recupera o item do pedido.
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroNota");
				BigDecimal numItem = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoElem, "nroItem");
				BigDecimal qtdCorte = XMLUtils.getAttributeAsBigDecimal(pedidoElem, "qtdCorte");
				String faturar = XMLUtils.getAttributeAsString(pedidoElem, "faturar");

				PersistentLocalEntity itemPedidoEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[] {nuNota, numItem});
				DynamicVO itemPedidoVO = (DynamicVO) itemPedidoEntity.getValueObject();
				DynamicVO produtoVO = (DynamicVO) itemPedidoVO.asDymamicVO("Produto");

				double qtdPendente = itemPedidoVO.asDouble("QTDNEG") - itemPedidoVO.asDouble("QTDENTREGUE");

				// Undoes the display conversion of getPedidos, and only when
				// exibirQtdUnidadePedido is set and the item's CODVOL differs from codVolPadrao.
				// With "D" and QUANTIDADE 12, getPedidos shows a pending 10 as 120; a cut of 24
				// sent back becomes 24/12 = 2 in the item's unit.
				if((qtdCorte != null) && (exibirQtdUnidadePedido) && (!codVolPadrao.equals(itemPedidoVO.asString("CODVOL")))) {
					// Converte a quantidade a cortar para a unidade da nota.
					DynamicVO volAlterNota = UnidadeProdutoUtils.getVolumeAlternativo(itemPedidoVO.asBigDecimal("CODPROD"), itemPedidoVO.asString("CODVOL"),
							itemPedidoVO.asString("CONTROLE"));
					if(volAlterNota != null) {
						String multDiv = (String) volAlterNota.getProperty("DIVIDEMULTIPLICA");
						BigDecimal qtd = (BigDecimal) volAlterNota.getProperty("QUANTIDADE");
						if("D".equals(multDiv)) {
							qtdCorte = qtdCorte.divide(qtd, mathContext);
						}
						else {
							qtdCorte = qtdCorte.multiply(qtd);
						}
					}
				}

				// The converted cut must not exceed the pending quantity in the item's unit. The
				// message shows both numbers with a comma as decimal separator, for example 12.5
				// as "12,5", and fails with COM_E00187.
				if(qtdCorte != null && qtdCorte.doubleValue() > qtdPendente) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00187", new IllegalArgumentException("A quantidade "+String.valueOf(qtdCorte).replaceAll("\\.", ",")
							+" cortada no item "+numItem+" do pedido "+nuNota+" não pode ser maior que a quantidade "+String.valueOf(qtdPendente).replaceAll("\\.", ",")+" pendente."));
				}

				// ----------------------------------------------------------------------
				// Faz a validação para
				// a quantidade do item não seja menor que o agrupamento mínimo do produto
				// ----------------------------------------------------------------------

				if(qtdCorte != null) {
					// Checked only when a quantity was sent; a null cut skips the minimum grouping
					// check.
					ComercialUtils.validaAgrupamentoMinimoNoCorte(produtoVO, qtdCorte.doubleValue());
				}

				// ----------------------------------------------------------------------

				// Altera o item da nota.
				itemPedidoVO.setProperty("QTDCONFERIDA", qtdCorte);
				// FATURAR changes only when the attribute was sent; otherwise the stored value is
				// kept.
				if(faturar != null) {
					itemPedidoVO.setProperty("FATURAR", faturar);
				}
				itemPedidoEntity.setValueObject((EntityVO) itemPedidoVO);
			}
		} catch(Exception e) {
			// Marks the transaction rollback-only, so items saved in earlier passes of this
			// request are undone, then rethrows.
			throwExceptionRollingBack(e);
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Calls setRollbackOnly before rethrowing, so the container does not commit changes made
	 * earlier in the request. It depends on sessionContext having been set by the container
	 * through setSessionContext.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		sessionContext.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Container callback; the stored context is what throwExceptionRollingBack uses to mark
	 * rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
	RemoteException {
		this.sessionContext = ctx;

	}

	/**
	 * Returns a saved screen configuration looked up in ConfiguracaoRecurso by the key (chave,
	 * "T", user). Each child of its <produtos> element is labelled with the product's DESCRPROD.
	 * If the current user has no row, the lookup is retried with user zero; if that is missing
	 * too, nothing is appended and no error is raised.
	 */
	public void getConfTela(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element configXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			String chave = XMLUtils.getRequiredAttributeAsString(configXML, "chave");
			BigDecimal userID;

			userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			try {
				DynamicVO confVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, "T", userID });
				// CONFIG is held as a char array, turned into a String and parsed; the detached
				// root is what goes into the response.
				Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[]) confVO.getProperty("CONFIG")));
				Element config = doc.detachRootElement();

				if(config != null) {
					Element produtos = config.getChild("produtos");
					if(produtos != null) {
						Iterator<Element> ite = produtos.getChildren().iterator();
						while(ite.hasNext()) {
							Element produto = ite.next();
							try {
								// The product key is the child's value attribute. A product that
								// is not found leaves that child without a label, and the loop
								// continues.
								DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", XMLUtils.getAttributeAsBigDecimal(produto, "value"));
								produto.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("DESCRPROD")));
							}
							catch (FinderException e){
								//Caso não encontre o produto, basta não atribuir a descrição ao produto
							}
						}
					}
				}

				ctx.getBodyElement().addContent(config);
			}
			catch(FinderException e) {
				// The fallback reads the row stored under user zero, the configuration shared by
				// all users.
				userID = BigDecimal.ZERO;

				try {
					DynamicVO confVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, "T", userID });
					Document doc = XMLUtils.buildDocumentFromString(new String((char[])(char[]) confVO.getProperty("CONFIG")));
					Element config = doc.detachRootElement();

					if(config != null) {
						Element produtos = config.getChild("produtos");
						if(produtos != null) {
							Iterator<Element> ite = produtos.getChildren().iterator();
							while(ite.hasNext()) {
								Element produto = ite.next();
								try {
									DynamicVO vo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", XMLUtils.getAttributeAsBigDecimal(produto, "value"));
									produto.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("DESCRPROD")));
								}
								catch (FinderException e1){
									//Caso não encontre o produto, basta não atribuir a descrição ao produto

								}
							}
						}
					}

					// The fallback configuration is appended with the same product labels as the
					// per-user one.
					ctx.getBodyElement().addContent(config);
				} catch(FinderException e2) {
					//Sem configuração padrão, nada é retornado e nenhum erro é gerado
				}
			} //catch(FindExc)
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
}
