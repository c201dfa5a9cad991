// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.CACHelper: the core's engine of the notes centre (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import java.math.BigDecimal;

public class CACHelper {

	public void excluirNota(BigDecimal nuNota) throws Exception {
	}

	/** A note's share of a freight bill. */
	public static class NotasConhecimentoFrete {
		public BigDecimal nunota;
		public BigDecimal vlrfrete;
		public BigDecimal baseIcmsFrete;
		public BigDecimal icmsFrete;
	}

	/** The core writes the freight bill of the notes: nothing here. */
	public void incluirAlterarConhecimentoFrete(java.util.Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete, BigDecimal vlrFrete) throws Exception {
	}

	/** The notes centre runs its rules on the header: here the element's fields are only saved as they are (a new header, or the stored one that its NUNOTA names). */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra incluirAlterarCabecalho(br.com.meldaria.ws.ServiceContext ctx, org.jdom.Element cabecalho) throws Exception {
		br.com.meldaria.jape.EntityFacade facade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		br.com.meldaria.jape.dao.EntityDAO dao = facade.getDAOInstance("CabecalhoNota");
		String nuNota = cabecalho.getChildTextTrim("NUNOTA");
		if (nuNota != null && !nuNota.isEmpty()) {
			return incluirAlterarCabecalho(ctx, buildPrePersistState(cabecalho, "CabecalhoNota"));
		}
		br.com.meldaria.jape.vo.DynamicVO cabVO = (br.com.meldaria.jape.vo.DynamicVO) facade.getDefaultValueObjectInstance("CabecalhoNota");
		br.com.meldaria.jape.vo.ValueObjectManager.getSingleton().updateValueObject(cabVO, cabecalho, dao);
		return incluirAlterarCabecalho(ctx, br.com.meldaria.jape.vo.PrePersistEntityState.build(facade, "CabecalhoNota", cabVO, null, null));
	}

	/** The notes centre prices and taxes the items: here each item element is only saved as it is, in the note, numbered after its last item; the rules ask for nothing; the bus's data hold the saved items' keys. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, br.com.meldaria.ws.ServiceContext ctx, org.jdom.Element itens, boolean validar) throws Exception {
		br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento dados = new br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento();
		br.com.meldaria.jape.EntityFacade facade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		br.com.meldaria.jape.dao.EntityDAO dao = facade.getDAOInstance("ItemNota");
		for (Object o : itens.getChildren("item")) {
			br.com.meldaria.jape.vo.DynamicVO itemVO = (br.com.meldaria.jape.vo.DynamicVO) facade.getDefaultValueObjectInstance("ItemNota");
			br.com.meldaria.jape.vo.ValueObjectManager.getSingleton().updateValueObject(itemVO, (org.jdom.Element) o, dao);
			itemVO.setProperty("NUNOTA", nuNota);
			br.com.meldaria.jape.bmp.PersistentLocalEntity stored = null;
			if (itemVO.asBigDecimal("SEQUENCIA") != null) {
				try {
					stored = facade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, itemVO.asBigDecimal("SEQUENCIA") });
				} catch (javax.ejb.FinderException notStored) {
				}
			}
			if (stored == null) {
				stored = facade.createEntity("ItemNota", (br.com.meldaria.jape.vo.EntityVO) itemVO);
			} else {
				br.com.meldaria.jape.vo.DynamicVO storedVO = (br.com.meldaria.jape.vo.DynamicVO) stored.getValueObject();
				br.com.meldaria.jape.vo.ValueObjectManager.getSingleton().updateValueObject(storedVO, (org.jdom.Element) o, dao);
				stored.setValueObject((br.com.meldaria.jape.vo.EntityVO) storedVO);
			}
			dados.addPKEnvolvida((br.com.meldaria.jape.dao.EntityPrimaryKey) stored.getPrimaryKey());
		}
		return dados;
	}

	public static void setupContext(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	/** The decimals of a note's values in its currency. */
	public static class DecimaisGerais {
		public int decimaisVlrUnitario;

		public static DecimaisGerais build(br.com.meldaria.jape.vo.DynamicVO cabVO, br.com.meldaria.jape.vo.DynamicVO itemVO) throws Exception {
			return new DecimaisGerais();
		}
	}

	public static void cancularProdutoServicoMoeda(br.com.meldaria.jape.dao.JdbcWrapper p0, org.jdom.Element p1, java.math.BigDecimal p2) throws Exception {
	}

	/** The core would put the note's transaction properties: nothing here. */
	public static void setupTxProperties(org.jdom.Element txProperties) throws Exception {
	}

	/** The core would put the call's transaction properties: nothing here. */
	public static void setupTxProperties(br.com.meldaria.ws.ServiceContext ctx) throws Exception {
	}

	public void setPedidoWeb(boolean pedidoWeb) {
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra processarConfirmacao(java.math.BigDecimal p0, boolean p1) throws Exception {
		return new br.com.meldaria.modelcore.comercial.BarramentoRegra();
	}

	public static java.math.BigDecimal faturarPedido(br.com.meldaria.jape.dao.JdbcWrapper p0, java.math.BigDecimal p1, java.math.BigDecimal p2, String p3, String p4, String p5, boolean p6, java.sql.Timestamp p7, java.sql.Timestamp p8, boolean p9, boolean p10) throws Exception {
		return null;
	}

	public static void excluirFinanceiro(br.com.meldaria.ws.ServiceContext p0, br.com.meldaria.jape.dao.EntityPrimaryKey p1) throws Exception {
	}

	/** The notes centre removes the request's items with its rules: here each item that nota/itens/item names by NUNOTA and SEQUENCIA is only removed. */
	public void excluirItemNota(br.com.meldaria.ws.ServiceContext ctx) throws Exception {
		br.com.meldaria.jape.EntityFacade facade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		for (Object o : ctx.getRequestBody().getChild("nota").getChild("itens").getChildren("item")) {
			org.jdom.Element item = (org.jdom.Element) o;
			facade.removeEntity("ItemNota", new Object[] { new BigDecimal(item.getChildTextTrim("NUNOTA")), new BigDecimal(item.getChildTextTrim("SEQUENCIA")) });
		}
	}

	public void excluirNotas(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public Object lockResource(java.math.BigDecimal p0, String p1) throws Exception {
		return null;
	}

	public void getInfoCamposItemNota(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public void incluirAlterarCabecalhoNota(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	/** The state of the stored row that the element's key fields name, with the element's other fields applied to it. */
	public static br.com.meldaria.jape.vo.PrePersistEntityState buildPrePersistState(org.jdom.Element element, String entityName) throws Exception {
		br.com.meldaria.jape.EntityFacade facade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		br.com.meldaria.jape.dao.EntityDAO dao = facade.getDAOInstance(entityName);
		br.com.meldaria.jape.bmp.PersistentLocalEntity entity = facade.findEntityByPrimaryKey(entityName, dao.getPrimaryKeyFromXMLElement(element));
		br.com.meldaria.jape.vo.DynamicVO oldVO = (br.com.meldaria.jape.vo.DynamicVO) entity.getValueObject();
		br.com.meldaria.jape.vo.DynamicVO newVO = oldVO.buildClone();
		br.com.meldaria.jape.vo.ValueObjectManager.getSingleton().updateValueObject(newVO, element, dao);
		return br.com.meldaria.jape.vo.PrePersistEntityState.build(facade, entityName, newVO, oldVO, entity);
	}

	/** The notes centre runs its rules on the header: here the header is only saved as it is (a new row, or the state's stored one). */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra incluirAlterarCabecalho(br.com.meldaria.ws.ServiceContext ctx, br.com.meldaria.jape.vo.PrePersistEntityState state) throws Exception {
		salvar(state);
		br.com.meldaria.modelcore.comercial.BarramentoRegra barramento = new br.com.meldaria.modelcore.comercial.BarramentoRegra();
		barramento.executeBefore(state);
		return barramento;
	}

	/** The state's row saved as it is: a new row, or the state's stored one. */
	private static void salvar(br.com.meldaria.jape.vo.PrePersistEntityState state) throws Exception {
		if (state.getEntity() == null) {
			state.setEntity(br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().createEntity(state.getDao().getEntityName(), state.getNewVO()));
		} else {
			state.getEntity().setValueObject(state.getNewVO());
		}
	}

	public void addIncluirAlterarListener(br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper p0) throws Exception {
	}

	public Object setAplicarDescontoUnidadesAlternativas(boolean p0) throws Exception {
		return null;
	}

	public void incluirAlterarItemNota(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public static class ResumoCheckoutProduto {
		public boolean temErro() throws Exception {
			return false;
		}

		public java.util.Collection atualizar() throws Exception {
			return new java.util.ArrayList();
		}

		public void remover() throws Exception {
		}
	}

	public static Object excluirFinanceirosAntigos(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public Object validaRecebimento(java.math.BigDecimal p0, br.com.meldaria.ws.ServiceContext p1) throws Exception {
		return null;
	}

	/** The core's confirmation of the note: not run here; the rule bus it gives back asked for nothing. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra processarConfirmacao(java.math.BigDecimal p0) throws Exception {
		return new br.com.meldaria.modelcore.comercial.BarramentoRegra();
	}

	public void addIncluirAlterarListener(br.com.meldaria.modelcore.comercial.util.ProdutoGenericoListener p0) throws Exception {
	}

	public void inicializaProdutoItemNota(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public static void validaValoresFinanceiro(java.math.BigDecimal p0) throws Exception {
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(java.math.BigDecimal p0, br.com.meldaria.ws.ServiceContext p1, Object p2, boolean p3, java.util.List p4) throws Exception {
		return null;
	}

	public static java.sql.Timestamp getDataPrimeiroVencto(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, br.com.meldaria.jape.EntityFacade p2) throws Exception {
		return null;
	}

	/** The core's first due date by the negotiation's rules: none worked out, the billing date (else the negotiation's) itself. */
	public static java.sql.Timestamp getDataPrimeiroVencto(br.com.meldaria.jape.vo.DynamicVO tpvVO, br.com.meldaria.jape.vo.DynamicVO parcVO, java.sql.Timestamp dtEntSai, java.sql.Timestamp dtFatur, java.sql.Timestamp dtNeg, String tipMov, br.com.meldaria.jape.EntityFacade facade) throws Exception {
		return dtFatur != null ? dtFatur : dtNeg;
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(java.math.BigDecimal p0, br.com.meldaria.ws.ServiceContext p1, java.util.Collection p2, boolean p3) throws Exception {
		return null;
	}

	public void gerarArquivoEDI(java.util.Collection p0, br.com.meldaria.ws.ServiceContext p1, boolean p2) throws Exception {
	}

	public static org.jdom.Element processaImportacaoNumeroSerie(org.apache.commons.fileupload.FileItem p0, java.math.BigDecimal p1, java.math.BigDecimal p2, String p3) throws Exception {
		return null;
	}

	public void incluirAlterarKitComponentes(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public void baixarParcelasSilenciosamente(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	/** The notes centre runs its rules on the header: here the header is only saved as it is, as with the call's context. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra incluirAlterarCabecalho(br.com.meldaria.modelcore.auth.AuthenticationInfo auth, br.com.meldaria.jape.vo.PrePersistEntityState state) throws Exception {
		return incluirAlterarCabecalho((br.com.meldaria.ws.ServiceContext) null, state);
	}

	public void setGerarFinanceiroItemAItem(boolean p0) throws Exception {
	}

	/** The notes centre prices and taxes the items: here each state's item is only saved as it is (a new row, or the state's stored one); the bus's data hold the saved items' keys. */
	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(java.math.BigDecimal nuNota, java.math.BigDecimal nuNotaOrig, br.com.meldaria.modelcore.auth.AuthenticationInfo auth, java.util.List itens, boolean inicializarProduto) throws Exception {
		br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento dados = new br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento();
		for (Object o : itens) {
			br.com.meldaria.jape.vo.PrePersistEntityState state = (br.com.meldaria.jape.vo.PrePersistEntityState) o;
			salvar(state);
			dados.addPKEnvolvida((br.com.meldaria.jape.dao.EntityPrimaryKey) state.getEntity().getPrimaryKey());
		}
		return dados;
	}

	public void gerarFinanceiroTardio() throws Exception {
	}

	public static void setupTxPropertiesPdv(br.com.meldaria.ws.ServiceContext p0) throws Exception {
	}

	public void excluirItemNota(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.EntityFacade p1, br.com.meldaria.jape.dao.EntityDAO p2, br.com.meldaria.jape.bmp.PersistentLocalEntity p3, br.com.meldaria.ws.ServiceContext p4) throws Exception {
	}

	public br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento incluirAlterarItem(java.math.BigDecimal p0, Object p1, br.com.meldaria.modelcore.auth.AuthenticationInfo p2, java.util.List p3, boolean p4) throws Exception {
		return null;
	}

	/** The state of the stored row that the element names, with the element's fields applied, as without the value object. */
	public static br.com.meldaria.jape.vo.PrePersistEntityState buildPrePersistState(org.jdom.Element element, String entityName, br.com.meldaria.jape.vo.DynamicVO vo) throws Exception {
		return buildPrePersistState(element, entityName);
	}

	public static void recalcularValoresMoeda(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, String p2, java.math.BigDecimal p3, DecimaisGerais p4) throws Exception {
	}

	public static void calculaNovoValorMoeda(br.com.meldaria.jape.vo.DynamicVO p0, String p1, java.math.BigDecimal p2, java.math.BigDecimal p3, java.math.BigDecimal p4, DecimaisGerais p5) throws Exception {
	}

	public br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2.RelatorioServicosNfe transmiteDocumento(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p1) throws Exception {
		return null;
	}

	public static void montaResultado(br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento p0, br.com.meldaria.jape.dao.EntityDAO p1, br.com.meldaria.ws.ServiceContext p2) throws Exception {
	}

	public void incluirAlterarConhecimentoFrete(java.util.Collection p0, java.math.BigDecimal p1, java.math.BigDecimal p2, java.math.BigDecimal p3) throws Exception {
	}

	/** The notes centre would confirm the note through the rules: nothing is confirmed here. */
	public com.meldaria.util.FinalWrapper<?> confirmarNota(BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra regras) throws Exception {
		return new com.meldaria.util.FinalWrapper<Object>();
	}

	public void processarNotaConfirmada(BigDecimal nuNota, br.com.meldaria.modelcore.comercial.BarramentoRegra regras, com.meldaria.util.FinalWrapper<?> cabState) throws Exception {
	}

	/** The notes centre's EDI files of the notes: none is written here. */
	public void gerarArquivoEDI(java.util.Collection<BigDecimal> notas, br.com.meldaria.ws.ServiceContext ctx) throws Exception {
	}

	/** The core would check the partner's SEFAZ and SUFRAMA registrations: nothing is refused here. */
	public void validaParceiroSefazSuframa(br.com.meldaria.jape.vo.DynamicVO notaVO) throws Exception {
	}

	/** The notes centre's steps after a note is confirmed: none run here, no notice. */
	public static java.util.Collection<String> executarAposConfirmacao(br.com.meldaria.jape.core.JapeSession.SessionHandle hnd, br.com.meldaria.modelcore.comercial.BarramentoRegra.DadosBarramento dados,
			br.com.meldaria.jape.vo.DynamicVO cabVO, br.com.meldaria.ws.ServiceContext ctx, boolean emLote) throws Exception {
		return new java.util.ArrayList<String>();
	}

	/** The notes centre's event of the write-off through the portal: none here. */
	public org.jdom.Element buildEventBaixaPeloPortalElemt(br.com.meldaria.jape.vo.DynamicVO cabVO, br.com.meldaria.ws.ServiceContext ctx, br.com.meldaria.modelcore.comercial.BarramentoRegra barramento, Object contexto) throws Exception {
		return null;
	}
}
