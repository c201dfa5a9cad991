/*
 * Copies existing commercial notes (CabecalhoNota headers with their ItemNota items) into new
 * notes under a destination operation type, the TOP. buildHelper reads system parameters and the
 * destination TOP once. duplicarNotas then handles each origin note in turn: it validates the
 * note, reshapes the origin header VO in memory into a destination header with ajustaCabVOCopia,
 * and creates it through CACHelper. duplicaItens then copies items and kit components, and the
 * header's child collections, taxes, financial data and apportionment follow. Items pass through
 * montaItensPrePersistentState and ajustaItemVOCopia, and per-item children (forecasts, discounts,
 * series, TGFVAR links, import data) are cloned onto the new sequences. JapeSession properties
 * carry flags to the rule processing during the copy, so the order of calls matters.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.FinderException;

/**
 * Holds per-run settings: parameter values, the destination TOP VO, the caller's date and series
 * and the items chosen per origin note. buildHelper fills every field, and afterwards only
 * centralFaturamento changes, created lazily by ajustaItemVOCopia.
 */
public class DuplicacaoNotaHelper {
	/**
	 * From com.central.limpar.ordem.carga.duplicacao; when true the copy gets ORDEMCARGA and
	 * CODPARCTRANSP zero and SEQCARGA null.
	 */
	private Boolean limparOrdemCarga;
	/**
	 * When true ComercialUtils.duplicarRateio copies the origin apportionment; when false the
	 * destination is flagged RATEADO = N.
	 */
	private Boolean copiarRateio;
	/**
	 * Read from com.considera.validade.recalc.preco and used by deveInicializarProduto to force
	 * product initialization on P movements.
	 */
	private Boolean consideraValidadeAoRecalcularPreco;
	/**
	 * TOP code for which items with USOPROD M are left out of the copy; null disables that filter.
	 */
	private BigDecimal topFinalizaProducao;
	/**
	 * Also read from com.considera.validade.recalc.preco; ajustaCabVOCopia uses it to decide
	 * whether a P movement gets a new DTVAL.
	 */
	private boolean considerarDtValidadeRecalcPreco;
	/**
	 * Days added to today when ajustaCabVOCopia sets a new DTVAL.
	 */
	private int diasValidadeVenda;
	/**
	 * Enables the independent-kit component price handling in duplicaItens.
	 */
	private boolean paramConfKitInd;
	private AuthenticationInfo autentication;

	/**
	 * Written to DTENTSAI of each origin VO before ajustaCabVOCopia, which moves a past date to
	 * today.
	 */
	private Timestamp dtSaida;
	private String serie;
	/**
	 * Caller's atualizaPreco flag: it drives per-item price recalculation, product initialization
	 * and summing raw-material prices into a kit parent.
	 */
	private boolean atualizaProduto;
	/**
	 * Maps origin NUNOTA to the item SEQUENCIA values to copy. Its key set drives duplicarNotas in
	 * HashMap order, which is not numeric order; a null or empty set copies every item of that
	 * note.
	 */
	private Map<BigDecimal, Set<BigDecimal>> itensPorNotaOrigem;
	/**
	 * Destination TipoOperacao VO; its flags steer most header and item adjustments.
	 */
	private DynamicVO topDestinoVO;
	/**
	 * Created on the first price recalculation and reused for every later item, across all origin
	 * notes.
	 */
	private CentralFaturamento centralFaturamento;

	/**
	 * When true the per-note item sets are ignored and every non-component item is copied.
	 */
	private boolean duplicarTodosItens;
	/**
	 * When true each destination's NUNOTASUB points to its origin note; otherwise NUNOTASUB is
	 * cleared.
	 */
	private boolean substituicao;
	/**
	 * From mgecom.gerar.complem.multi.nota: when true only the first origin creates a header, and
	 * later origins add their items to that same destination.
	 */
	private boolean gerarUmaNotaParaMultiNotas;

	/**
	 * Private so instances come only from buildHelper.
	 */
	private DuplicacaoNotaHelper() {
	}

	/**
	 * Reads the parameters and caller options and loads the destination TOP, so a missing or
	 * lot-numbering TOP fails before any note is copied. The item map is copied into a new
	 * HashMap, so later changes to the caller's map don't change which notes are processed; the
	 * item sets inside are still the caller's.
	 */
	public static DuplicacaoNotaHelper buildHelper(DuplicacaoParams params, Map<BigDecimal, Set<BigDecimal>> itensPorNotaOrigem) throws Exception {
		DuplicacaoNotaHelper helper = new DuplicacaoNotaHelper();
		helper.limparOrdemCarga = (Boolean) MGECoreParameter.getParameter("com.central.limpar.ordem.carga.duplicacao");
		helper.copiarRateio = (Boolean) MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao");
		helper.consideraValidadeAoRecalcularPreco = (Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco");
		helper.topFinalizaProducao = (BigDecimal) MGECoreParameter.getParameter("com.top.finaliza.producao");
		helper.considerarDtValidadeRecalcPreco = (Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco");
		helper.diasValidadeVenda = MGECoreParameter.getParameterAsInt("com.dias.validade.venda");
		helper.paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		// Current service user, passed to CACHelper for every header and item inclusion.
		helper.autentication = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
		helper.topDestinoVO = findTopDestino(params.codigoTopDestino);
		helper.dtSaida = params.dataSaida;
		helper.serie = params.serie;
		helper.atualizaProduto = params.atualizaPreco;
		helper.duplicarTodosItens = params.duplicarTodosItens;
		helper.itensPorNotaOrigem = new HashMap<BigDecimal, Set<BigDecimal>>();
		helper.itensPorNotaOrigem.putAll(itensPorNotaOrigem);
		helper.substituicao = params.substituicao;
		helper.gerarUmaNotaParaMultiNotas = MGECoreParameter.getParameterAsBoolean("mgecom.gerar.complem.multi.nota");
		return helper;
	}

	/**
	 * Loads the TipoOperacao rows for the code and returns the first one. A missing TOP is
	 * reported as registered error COM_E00058. A TOP whose MPNUMAUTLOTE occurs in the string S-E-A
	 * is rejected with COM_E00059.
	 */
	private static DynamicVO findTopDestino(BigDecimal codigoTopDestino) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codigoTopDestino);
		Collection<?> tipoOperacao = dwfFacade.findByDynamicFinderAsVO(finderTop);

		if ((tipoOperacao == null) || (tipoOperacao.isEmpty())) {
			String msg = String.format("Top %s não existe no banco de dados!", codigoTopDestino);
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00058", new Exception(msg));
		}

		DynamicVO topDestinoVO = (DynamicVO) tipoOperacao.iterator().next();
		if ("S-E-A".indexOf(topDestinoVO.asString("MPNUMAUTLOTE")) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00059", new Exception("Não é permitido duplicar para uma TOP configurada para numerar automaticamente MP por lote."));
		}
		return topDestinoVO;
	}

	/**
	 * Copies each origin note and returns one Duplicacao per origin. The per-origin steps are:
	 * validations, header rewrite and creation, discount and NUFOP tweaks, item copy, reload of
	 * the destination, optional import data, ICMS and financial recalculation, CFOP update, header
	 * child collections, apportionment and substitution link, and a final save. An exception
	 * propagates at once and stops the remaining origins.
	 */
	public List<Duplicacao> duplicarNotas() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		CACHelper cacHelper = new CACHelper();
		// LoteAutomaticoHelper listens to every header and item inclusion made through this
		// CACHelper, including those in duplicaItens.
		cacHelper.addIncluirAlterarListener(new LoteAutomaticoHelper());
		// Created only for complement destinations, to check financial-update compatibility
		// between origin and destination TOPs.
		CentralFaturamento cf = null;
		List<Duplicacao> listaDuplicacoes = new ArrayList<Duplicacao>();
		Set<BigDecimal> numerosNotasOrigem = itensPorNotaOrigem.keySet();
		// Declared outside the loop so that, with gerarUmaNotaParaMultiNotas, later origins reuse
		// the header state, entity and number created for the first origin.
		PrePersistEntityState cabState = null;
		BarramentoRegra bRegrasCab = null;
		PersistentLocalEntity entityDestinoVO = null;
		DynamicVO notaDestinoVO = null;
		BigDecimal numeroNotaDestino = BigDecimal.ZERO;
		int count = 0;
		for (BigDecimal numeroNotaOrigem : numerosNotasOrigem) {
			// Exposes the origin NUNOTA in the session under Cabecalho.nunota.duplicando for code
			// that runs during the inclusions below.
			JapeSession.putProperty("Cabecalho.nunota.duplicando", numeroNotaOrigem);
			DynamicVO notaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaOrigem);
			DynamicVO topOrigemVO = ((DynamicVO) notaOrigemVO.asDymamicVO("TipoOperacao"));
			// A complement destination refuses an origin whose TOP is itself a complement, and
			// validates the financial update against the origin TIPMOV. Any other destination
			// refuses a fiscal-coupon copy.
			if (ComercialUtils.ehTopComplemento(topDestinoVO)) {

				if ("S".equals(topOrigemVO.asString("COMPLEMENTO"))) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00061", new IllegalStateException("A nota " + notaOrigemVO.asBigDecimal("NUMNOTA") + " já é uma nota de complemento."));
				}

				if (cf == null) {
					cf = new CentralFaturamento();
				}
				cf.validarAtualizacaoFinanceira(topDestinoVO, topOrigemVO, notaOrigemVO.asString("TIPMOV"));
			} else if (ComercialUtils.ehCupomFiscal(notaOrigemVO, topDestinoVO)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00060", new MGEModelException("Proibido fazer cópia de cupom fiscal"));
			}

			// EPI requisitions are refused whatever the destination TOP.
			if (ComercialUtils.ehNotaEPI(numeroNotaOrigem).booleanValue()) {
				String message = "Requisição de E.P.I não pode ser duplicada. Nro da Requisição de E.P.I: " + notaOrigemVO.getProperty("NUMNOTA");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00062", new MGEModelException(message));
			}

			// From here on the origin VO is reshaped into the destination header. The financial
			// step reloads the origin from the database when it needs origin values again.
			notaOrigemVO.setProperty("SERIENOTA", this.serie);
			notaOrigemVO.setProperty("DTENTSAI", this.dtSaida);

			DynamicVO parceiroVO = (DynamicVO) notaOrigemVO.asDymamicVO("Parceiro");
			// Partner roles are checked against the destination TOP: outgoing needs a client,
			// incoming needs a supplier.
			if ((ComercialUtils.ehTopSaida(topDestinoVO)) && (!ComercialUtils.ehCliente(parceiroVO))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00064", new Exception("O Parceiro precisa ser Cliente!"));
			}
			if ((ComercialUtils.ehTopEntrada(topDestinoVO)) && (!ComercialUtils.ehFornecedor(parceiroVO))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00063", new Exception("O Parceiro precisa ser Fornecedor!!!"));
			}

			// Reshapes the VO into a destination header and returns numbering messages, which are
			// attached to the header rule result once it is created.
			@SuppressWarnings("rawtypes")
			Collection mensagens = ajustaCabVOCopia(notaOrigemVO);

			if (this.limparOrdemCarga) {
				notaOrigemVO.setProperty("ORDEMCARGA", BigDecimal.ZERO);
				notaOrigemVO.setProperty("SEQCARGA", null);
				notaOrigemVO.setProperty("CODPARCTRANSP", BigDecimal.ZERO);
			}
			count++;
			// Example: with the parameter on and origins A then B, A (count 1) creates the header,
			// and B (count 2) skips this block so its items go into A's destination. With the
			// parameter off every origin creates its own header.
			if ((!this.gerarUmaNotaParaMultiNotas) || (count == 1)) {
				notaOrigemVO.setProperty("VLRNOTA", BigDecimal.ZERO);
				cabState = PrePersistEntityState.build(dwfFacade, "CabecalhoNota", notaOrigemVO);

				// CACHelper runs the header rules and creates the entity; the entity and its
				// generated NUNOTA are taken from the resulting state.
				bRegrasCab = cacHelper.incluirAlterarCabecalho(this.autentication, cabState);
				bRegrasCab.addMensagem(mensagens);

				entityDestinoVO = bRegrasCab.getState().getEntity();
				notaDestinoVO = (DynamicVO) entityDestinoVO.getValueObject();
				numeroNotaDestino = notaDestinoVO.asBigDecimal("NUNOTA");
			}
			// Stops the copy if the rules produced no header or a zero NUNOTA, before any item is
			// attached.
			if ((notaDestinoVO == null) || (numeroNotaDestino.compareTo(BigDecimal.ZERO) == 0)) {
				throw new Exception("Erro ao gerar nota de destino!");
			}

			boolean atualizouVO = false;

			// Parameter read on every origin; zeroes header-level discount value and percentage on
			// the copy.
			if (MGECoreParameter.getParameterAsBoolean("core.zerar.descontos.itens.duplicacao.nota")) {
				notaDestinoVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
				notaDestinoVO.setProperty("PERCDESC", BigDecimal.ZERO);
				atualizouVO = true;
			}

			// Takes the TOP's NUFOP only when the origin had none; an origin NUFOP is kept.
			if ((notaOrigemVO.asInt("NUFOP") == 0) && (topDestinoVO.asInt("NUFOP") != 0)) {
				notaDestinoVO.setProperty("NUFOP", topDestinoVO.asBigDecimal("NUFOP"));
				atualizouVO = true;
			}

			// One save covers both tweaks, then the VO is reread so the item copy sees the stored
			// values.
			if (atualizouVO) {
				entityDestinoVO.setValueObject(notaDestinoVO);
				notaDestinoVO = (DynamicVO) entityDestinoVO.getValueObject();
			}

			duplicaItens(cacHelper, numeroNotaOrigem, notaDestinoVO, entityDestinoVO);

			// Reloads the header after item inclusion, so later steps work on its current stored
			// values.
			entityDestinoVO = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", notaDestinoVO.asBigDecimal("NUNOTA"));
			notaDestinoVO = (DynamicVO) entityDestinoVO.getValueObject();

			// Import data is copied only now, because it follows the TGFVAR links that
			// duplicaItens creates for complement items.
			if ((ComercialUtils.ehTopComplemento(this.topDestinoVO)) && ("S".equals(this.topDestinoVO.asString("DIGINFIMPORTA")))) {
				copiaComplemImportacao(dwfFacade, numeroNotaOrigem, notaDestinoVO.asBigDecimal("NUNOTA"));
			}

			if (ComercialUtils.ehTopComplemento(this.topDestinoVO)) {
				notaOrigemVO.setProperty("OBSERVACAO", "COMPLEMENTO NF: " + notaOrigemVO.asBigDecimal("NUMNOTA"));
				notaOrigemVO.setProperty("DTFATUR", notaOrigemVO.getProperty("DTNEG"));
			}
			ImpostosHelpper impHelp = new ImpostosHelpper();

			// G skips both the ICMS recalculation and the financial rebuild. D or E movements with
			// B keep their ICMS but still reach the financial step. Any other value recalculates
			// ICMS, with a session flag set for the calculation.
			String tipoCalculoICMS = topDestinoVO.asString("CALCICMS");
			if (!"G".equals(tipoCalculoICMS)) {
				if (("D-E".indexOf(notaDestinoVO.asString("TIPMOV")) > -1) && ("B".equals(tipoCalculoICMS))) {
				} else {
					impHelp.referenciarNota(notaDestinoVO, entityDestinoVO);
					JapeSession.putProperty("DuplicacaoNotaHelper.calculo.imposto.pos.regras.centrais", Boolean.TRUE);
					impHelp.calculaICMS(true);
				}
				// Rereads the header from the header state's entity, so the financial step sees
				// what the ICMS calculation stored.
				notaDestinoVO = (DynamicVO) cabState.getEntity().getValueObject();
				// The financial is rebuilt only when the TOP updates financial and the note has a
				// sale type. The origin is reloaded because the in-memory origin VO now carries
				// destination values.
				if ((topDestinoVO.asInt("ATUALFIN") != 0) && (notaDestinoVO.asInt("CODTIPVENDA") != 0)) {
					CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
					notaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaOrigem);
					centralFinanceiro.inicializaNota(notaDestinoVO, notaOrigemVO);
					centralFinanceiro.refazerFinanceiro();
				}
			}
			// The CFOP update runs for every destination, whatever the ICMS rule.
			impHelp.atualizaCFO(notaDestinoVO.asBigDecimal("NUNOTA"));

			// Copies each named header child collection of the origin (commissions, transport and
			// CT-e data and others) to the destination number.
			duplicaRelacionamentoCab("ComissaoMultipla", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("ColetaEntregaPorNota", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("SeguroTransporte", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("MotoristaCTe", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("UnidadeMedida", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("DocumentoAnterior", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("NotaConhecimentoTransporte", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("ValePedagio", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("LacreCTe", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("ContainerCTe", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("ControleMultimodal", numeroNotaOrigem, numeroNotaDestino);
			duplicaRelacionamentoCab("UnidadeTransporte", numeroNotaOrigem, numeroNotaDestino);

			if (this.copiarRateio.booleanValue()) {
				ComercialUtils.duplicarRateio(numeroNotaOrigem, numeroNotaDestino, dwfFacade);
			} else {
				notaDestinoVO.setProperty("RATEADO", "N");
			}

			if (this.substituicao) {
				notaDestinoVO.setProperty("NUNOTASUB", numeroNotaOrigem);
			} else {
				notaDestinoVO.setProperty("NUNOTASUB", null);
			}

			// A single save carries the RATEADO and NUNOTASUB changes on the reloaded header.
			entityDestinoVO.setValueObject(notaDestinoVO);

			// One entry per origin; with gerarUmaNotaParaMultiNotas several entries share the same
			// destination number.
			Duplicacao duplicacao = new Duplicacao();
			duplicacao.numeroNotaOrigem = numeroNotaOrigem;
			duplicacao.numeroNotaDestino = numeroNotaDestino;
			duplicacao.tipMovDestino = topDestinoVO.asString("TIPMOV");
			listaDuplicacoes.add(duplicacao);
		}
		return listaDuplicacoes;
	}

	/**
	 * Copies the selected items of one origin into the destination, one parent item per CACHelper
	 * call, each followed by its kit components. Per-item financial generation is switched off,
	 * and gerarFinanceiroTardio runs once after the loop, so that call must stay after all
	 * inclusions.
	 */
	private void duplicaItens(CACHelper cacHelper, BigDecimal numeroNotaOrigem, DynamicVO notaDestinoVO, PersistentLocalEntity notaDestinoEntity) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal numeroNotaDestino = notaDestinoVO.asBigDecimal("NUNOTA");
		// True for P movements with the validity parameter on, or whenever prices are to be
		// updated.
		boolean inicializaProduto = deveInicializarProduto(notaDestinoVO);

		boolean usaSaldoPedido = MGECoreParameter.getParameterAsBoolean("com.pedido.usar.saldo.flex");

		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<Object>();

		where.append(" NUNOTA = ? AND SEQUENCIA >= 0");
		// SEQUENCIA >= 0 leaves negative sequences out; the origin note fills the first
		// placeholder.
		params.add(numeroNotaOrigem);

		// A non-empty set narrows the copy to those sequences through the $IN macro, bound to the
		// second finder argument; a null or empty set adds no filter.
		if (!this.duplicarTodosItens) {
			Set<BigDecimal> itensParaDuplicar = (Set<BigDecimal>) this.itensPorNotaOrigem.get(numeroNotaOrigem);
			if ((itensParaDuplicar != null) && (itensParaDuplicar.size() > 0)) {
				where.append(" AND $IN{SEQUENCIA}IN$ inCollection[1] ");
				params.add(itensParaDuplicar);
			}
		}

		BigDecimal codigoTopDestino = this.topDestinoVO.asBigDecimal("CODTIPOPER");
		// Codes are compared by intValue; for the production-finishing TOP, items with USOPROD M
		// are also left out.
		if ((this.topFinalizaProducao != null) && (codigoTopDestino.intValue() == this.topFinalizaProducao.intValue())) {
			where.append(" AND USOPROD <> 'M' ");
		}

		where.append(" AND USOPROD <> 'D'");

		// Components (USOPROD D) are never selected here; they are fetched per parent by the kit
		// finder below.
		FinderWrapper finder = new FinderWrapper("ItemNota", where.toString());
		finder.setFinderArguments(params.toArray());

		// With flexible order balance, items are read by VLRACRESCDESC descending and keep their
		// origin SEQUENCIA (ajustaItemVOCopia clears it only otherwise). Without it they are read
		// in sequence order.
		if (usaSaldoPedido) {
			finder.setOrderBy("VLRACRESCDESC DESC");
		} else {
			finder.setOrderBy("SEQUENCIA");
		}

		Collection<DynamicVO> itemVOColection = dwfFacade.findByDynamicFinderAsVO(finder);

		// An origin with no eligible item aborts the whole duplication with COM_E00065.
		if (itemVOColection.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00065", new MGEModelException("Não encontramos produtos. Cancelando a operação."));
		}

		// Finds one parent's components: USOPROD D items of the origin linked in TGFVAR to the
		// parent's sequence within the same note. The second argument is a placeholder filled for
		// each parent.
		FinderWrapper finderComponentesKit = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.USOPROD = 'D' AND EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = this.NUNOTA AND V.SEQUENCIAORIG = ? AND V.SEQUENCIA = this.SEQUENCIA AND V.NUNOTAORIG = V.NUNOTA)", new Object[] { numeroNotaOrigem, null });

		finderComponentesKit.setOrderBy("SEQUENCIA");

		// Financial generation is deferred to gerarFinanceiroTardio; unit-alternative discounts
		// are applied on inclusion.
		cacHelper.setGerarFinanceiroItemAItem(false);
		cacHelper.setAplicarDescontoUnidadesAlternativas(true);

		// Quando a impressão é apenas do kit, os componentes são marcados para ignorar preço zero.
		boolean impressaoApenasKit = (!KitIndependenteHelper.isKitIndependente()) && (ComercialUtils.ehImpressaoApenasKit(topDestinoVO.asString("TIPOIMPKIT"), notaDestinoVO.asString("SERIENOTA")));
		// Product series are copied only when the destination movement is T and
		// com.duplicar.serie.produto is on.
		boolean duplicarSerieProduto = ("T".equals(notaDestinoVO.asString("TIPMOV"))) && (((Boolean) MGECoreParameter.getParameter("com.duplicar.serie.produto")).booleanValue());
		
		Iterator<DynamicVO> ite = itemVOColection.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			
			// The flag is TRUE for every item but the last. The last item sets it FALSE and also
			// publishes the destination VO and entity as a Pair under nota.duplicada.
			if (ite.hasNext()) {
				JapeSession.putProperty("DuplicacaoNotaHelper.evitar.validacao.total", Boolean.TRUE);
			} else {
				JapeSession.putProperty("DuplicacaoNotaHelper.evitar.validacao.total", Boolean.FALSE);
				JapeSession.putProperty("DuplicacaoNotaHelper.nota.duplicada", new Pair(notaDestinoVO, notaDestinoEntity));
			}
			
			BigDecimal sequenciaOrigem = itemVO.asBigDecimal("SEQUENCIA");
			
			Collection<DynamicVO> item = new ArrayList<DynamicVO>();
			item.add(itemVO);
			
			// Each parent goes alone through CACHelper, so its new key is the first key of the
			// rule result.
			List<PrePersistEntityState> itemKit = montaItensPrePersistentState(notaDestinoVO, item);

			BarramentoRegra.DadosBarramento barramentoKit = cacHelper.incluirAlterarItem(numeroNotaDestino, numeroNotaOrigem, this.autentication, itemKit, inicializaProduto);

			DynamicVO newItemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", barramentoKit.getPksEnvolvidas().iterator().next());
			// Delivery forecasts and progressive discounts follow the parent from its origin
			// sequence to its new sequence.
			duplicaPrevisaoEntrega(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigem, newItemVO.asBigDecimal("SEQUENCIA"));
			duplicaDescontoProgressivo(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigem, newItemVO.asBigDecimal("SEQUENCIA"));

			if (duplicarSerieProduto) {
				duplicarSerieProduto(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigem, newItemVO.asBigDecimal("SEQUENCIA"));
			}
			
			if (ComercialUtils.ehTopComplemento(this.topDestinoVO)) {
				// Complement destinations link each new item back to its origin item in TGFVAR.
				fazLigacaoNaTgfvarNotaComplemento(numeroNotaOrigem, sequenciaOrigem, newItemVO);
			}

			// Binds the parent's origin sequence into the reused component finder.
			finderComponentesKit.getValues()[1] = sequenciaOrigem;

			Collection<DynamicVO> componentesVO = dwfFacade.findByDynamicFinderAsVO(finderComponentesKit);
			// Copies USOPROD into the transient FORCEUSOPROD; with kit-only printing,
			// IGNORARPRECOZERO also receives the USOPROD value.
			addPropertyInVO(componentesVO, "FORCEUSOPROD", "USOPROD");
			if (impressaoApenasKit) {
				addPropertyInVO(componentesVO, "IGNORARPRECOZERO", "USOPROD");
			}
			List<PrePersistEntityState> itensComponentes = montaItensPrePersistentState(notaDestinoVO, componentesVO);

			KitIndependenteHelper kitInd = null;
			Map<BigDecimal, BigDecimal> precoItensComposicao = null;
			boolean isKitEditado = false;

			// Independent kits that receive component prices, with
			// com.informar.preco.componente.kit on and a kit configuration, get a map from
			// raw-material code to configured price. Only prices above zero are kept, and the map
			// is published in the session before the components are included.
			if (this.paramConfKitInd) {
				kitInd = new KitIndependenteHelper(itemVO);
				if ((kitInd.isRecebePrecoComponente())
						&& ((MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit")))
						&& (kitInd.possuiConfiguracaoKit())) {
					Collection<DynamicVO> itensComposicao = KitIndependenteHelper.buscaItensComposicao(itemVO.asBigDecimal("CODPROD"));
					precoItensComposicao = new HashMap<BigDecimal, BigDecimal>();
					for (DynamicVO itemComposicao : itensComposicao) {
						if (itemComposicao.asBigDecimalOrZero("PRECO").compareTo(BigDecimal.ZERO) > 0) {
							precoItensComposicao.put(itemComposicao.asBigDecimal("CODMATPRIMA"),
									itemComposicao.asBigDecimal("PRECO"));
						}
					}
					JapeSession.putProperty("duplicacao.nota.kitind.precos.composicao", precoItensComposicao);
				}
			}


			// All components of this parent are included in one call, using the destination and
			// origin note numbers.
			BarramentoRegra.DadosBarramento barramentoComponentes = cacHelper.incluirAlterarItem(numeroNotaDestino, numeroNotaOrigem, this.autentication, itensComponentes, inicializaProduto);

			for (EntityPrimaryKey itemPk : barramentoComponentes.getPksEnvolvidas()) {
				DynamicVO itemComponenteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", itemPk);
				// When a component's stored VLRUNIT differs from its configured price, VLRTOT is
				// recomputed from QTDNEG times the stored VLRUNIT, rounded to 2 places, and the
				// kit is marked edited. Example: QTDNEG 3 and VLRUNIT 2.50 give VLRTOT 7.50.
				if ((this.paramConfKitInd)
						&& (precoItensComposicao != null)
						&& (precoItensComposicao.containsKey(itemComponenteVO.asBigDecimal("CODPROD")))
						&& (itemComponenteVO.asBigDecimal("VLRUNIT").compareTo(
								precoItensComposicao.get(itemComponenteVO.asBigDecimal("CODPROD"))) != 0)) {
					PersistentLocalEntity itemComponenteEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", itemPk);
					BigDecimal vlrTotComp = itemComponenteVO.asBigDecimal("QTDNEG").multiply(
							itemComponenteVO.asBigDecimal("VLRUNIT"));
					itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(vlrTotComp, 2));
					itemComponenteEntity.setValueObject(itemComponenteVO);
					isKitEditado = true;
				}
				// Forecasts are copied from the parent's origin sequence onto the component's new
				// sequence.
				duplicaPrevisaoEntrega(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigem, itemComponenteVO.asBigDecimal("SEQUENCIA"));
				// Recreates in the destination the TGFVAR link from the component to its new
				// parent sequence, the same link shape the component finder reads in the origin.
				duplicaVarComponentes(itemComponenteVO, newItemVO.asBigDecimal("SEQUENCIA"));

				if (duplicarSerieProduto) {
					duplicarSerieProduto(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigem, itemComponenteVO.asBigDecimal("SEQUENCIA"));
				}
				
				// The rule result maps each new component key to its origin key. A second key
				// value above zero is the component's own origin sequence, used for discounts and
				// the complement link; without it the complement link points to the parent's
				// origin sequence.
				EntityPrimaryKey pkOrigem = barramentoComponentes.getPkOrigemPelaPkDestino(itemPk);
				boolean temPkOrigem = (pkOrigem != null) && (pkOrigem.getValues().length > 1) && (BigDecimalUtil.getValueOrZero((BigDecimal) pkOrigem.getValues()[1]).intValue() > 0);
				if (temPkOrigem) {
					BigDecimal sequenciaOrigemComponente = (BigDecimal) pkOrigem.getValues()[1];
					duplicaDescontoProgressivo(numeroNotaOrigem, numeroNotaDestino, sequenciaOrigemComponente, itemComponenteVO.asBigDecimal("SEQUENCIA"));
					if (ComercialUtils.ehTopComplemento(this.topDestinoVO)) {
						fazLigacaoNaTgfvarNotaComplemento(numeroNotaOrigem, sequenciaOrigemComponente, itemComponenteVO);
					}
				} else {
					if (ComercialUtils.ehTopComplemento(this.topDestinoVO)) {
						fazLigacaoNaTgfvarNotaComplemento(numeroNotaOrigem, sequenciaOrigem, itemComponenteVO);
					}
				}
			}
			
			// An edited kit has cost and price summed from its components, redistributed and its
			// taxes recalculated. Otherwise, when components were inserted and prices are to be
			// updated, raw-material prices are summed into the parent.
			if (isKitEditado) {
				kitInd.somarCustoCompAoKit();
				kitInd.somarPrecoCompAoKit();
				kitInd.distribuirKitAosComp();
				kitInd.calculaImpostosComponente();
			} else {
				if ((!barramentoComponentes.getPksEnvolvidas().isEmpty()) && (this.atualizaProduto)) {
					SuporteKitHelper supKitHelper = new SuporteKitHelper(newItemVO);
					supKitHelper.somarPrecoMp(true);
				}
			}

		}

		// Generates the financial once for all items included through this CACHelper.
		cacHelper.gerarFinanceiroTardio();
	}

	/**
	 * For each VO, copies the value of property propertyValue into property propertyName, accepted
	 * as a transient property. An empty or null collection, or a blank name, leaves everything
	 * unchanged. Example: a component with USOPROD D gets FORCEUSOPROD D.
	 */
	private void addPropertyInVO(Collection<DynamicVO> voCollection, String propertyName, String propertyValue) throws Exception {
		if ((voCollection == null) || (voCollection.isEmpty())){
			return;
		}
		if ((StringUtils.getEmptyAsNull(propertyName) == null) || (StringUtils.getEmptyAsNull(propertyValue) == null)) {
			return;
		}
		for (DynamicVO vo : voCollection) {
			vo.setAceptTransientProperties(true);
			vo.setProperty(propertyName, vo.getProperty(propertyValue));
		}
	}

	/**
	 * Clones each delivery forecast of the origin item onto the destination item. References and
	 * primary key are dropped so a new row is created, and SEQPREV and QTDENTREGUE are cleared.
	 */
	private void duplicaPrevisaoEntrega(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, BigDecimal sequenciaOrig, BigDecimal sequenciaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNotaOrig, sequenciaOrig });

		Collection<DynamicVO> previsoes = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO previsaoVO : previsoes) {
			previsaoVO.clearReferences();
			previsaoVO.setProperty("NUNOTA", nuNotaDest);
			previsaoVO.setProperty("SEQUENCIA", sequenciaDest);
			previsaoVO.setProperty("SEQPREV", null);
			previsaoVO.setProperty("QTDENTREGUE", null);
			previsaoVO.setPrimaryKey(null);
	
			dwfFacade.createEntity("PrevisaoEntrega", previsaoVO);
		}
	}

	/**
	 * Only components (USOPROD D) get a link. The new row has NUNOTA and NUNOTAORIG both set to
	 * the component's note, SEQUENCIA set to the component and SEQUENCIAORIG set to the argument,
	 * which duplicaItens passes as the new parent sequence. Status is A, and attended quantity,
	 * cost and production order are zero.
	 */
	private void duplicaVarComponentes(DynamicVO itemComponenteVO, BigDecimal sequenciaOrigem) throws Exception {
	
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if ("D".equals(itemComponenteVO.asString("USOPROD"))) {
	
			DynamicVO newVarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
	
			newVarVO.setProperty("NUNOTA", itemComponenteVO.asBigDecimal("NUNOTA"));
			newVarVO.setProperty("NUNOTAORIG", itemComponenteVO.asBigDecimal("NUNOTA"));
			newVarVO.setProperty("SEQUENCIA", itemComponenteVO.asBigDecimal("SEQUENCIA"));
			newVarVO.setProperty("SEQUENCIAORIG", sequenciaOrigem);
			newVarVO.setProperty("STATUSNOTA", "A");
			newVarVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
			newVarVO.setProperty("CUSATEND", BigDecimal.ZERO);
			newVarVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
	
			dwfEntityFacade.createEntity("CompraVendavariosPedido", newVarVO);
		}
	}

	/**
	 * Copies each serial record of the origin item to the destination item with ATUALESTOQUE zero.
	 * For T destinations a second copy is stored under the negated sequence, so sequence 4 also
	 * yields a record at -4.
	 */
	private void duplicarSerieProduto(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, BigDecimal sequenciaOrig, BigDecimal sequenciaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNotaOrig, sequenciaOrig });

		Collection<DynamicVO> series = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO serieProdutoVO : series) {
			serieProdutoVO.clearReferences();
			serieProdutoVO.setProperty("NUNOTA", nuNotaDest);
			serieProdutoVO.setProperty("SEQUENCIA", sequenciaDest);
			serieProdutoVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

			dwfFacade.createEntity("SerieProduto", serieProdutoVO);

			if ("T".equals(topDestinoVO.asString("TIPMOV"))) {
				serieProdutoVO.clearReferences();
				serieProdutoVO.setProperty("SEQUENCIA", sequenciaDest.negate());

				dwfFacade.createEntity("SerieProduto", serieProdutoVO);
			}
		}
	}

	/**
	 * Builds one pending ItemNota state per VO, in collection order, and modifies the passed VOs
	 * in place. NUNOTA and SEQUENCIA are read first because ajustaItemVOCopia overwrites NUNOTA
	 * and may clear SEQUENCIA; they travel on as NUNOTAORIGDUP and SEQUENCIAORIGDUP.
	 */
	private List<PrePersistEntityState> montaItensPrePersistentState(DynamicVO notaDestinoVO, Collection<DynamicVO> itemOrigemVOColection) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		List<PrePersistEntityState> itens = new ArrayList<PrePersistEntityState>();

		Iterator<DynamicVO> ite = itemOrigemVOColection.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			BigDecimal nuNotaOrig = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequenciaOrig = itemVO.asBigDecimal("SEQUENCIA");

			ajustaItemVOCopia(itemVO, notaDestinoVO);
			itemVO.setAceptTransientProperties(true);
			itemVO.setProperty("NUNOTAORIGDUP", nuNotaOrig);
			itemVO.setProperty("SEQUENCIAORIGDUP", sequenciaOrig);
			
			UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
			PrePersistEntityState itemState = PrePersistEntityState.build(dwfFacade, "ItemNota", itemVO);
			itens.add(itemState);
		}
		return itens;
	}

	/**
	 * Walks the TGFVAR links from destination items back to origin items (NUNOTA differs from
	 * NUNOTAORIG) and copies per item: an ImpostosImportacao row with all values zero, each
	 * DeclaracaoImportacao with its document, dates and locations but zero PIS and COFINS, and
	 * each AdicoesImportacao with zero discount. The finders are built once and rebound for each
	 * link.
	 */
	private void copiaComplemImportacao(EntityFacade dwfEntityFacade, BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		Collection<?> tgfvars = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTAORIG = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[] { nuNotaDest, nuNotaOrig }));

		FinderWrapper finderDeclaracaoImportacaoOrig = new FinderWrapper("DeclaracaoImportacao", "this.NUNOTA = ? and this.SEQUENCIA = ?");
		FinderWrapper finderAdicoesImportacaoOrig = new FinderWrapper("AdicoesImportacao", "this.NUNOTA = ? and this.SEQUENCIA = ?");

		Iterator<?> ite = tgfvars.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity varEntity = (PersistentLocalEntity) ite.next();
			DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

			BigDecimal sequenciaOrig = varVO.asBigDecimal("SEQUENCIAORIG");
			BigDecimal sequenciaDest = varVO.asBigDecimal("SEQUENCIA");

			try {
				// A FinderException here means the origin item has no import-tax row, so none is
				// created for the destination.
				dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImpostosImportacao", new Object[] { nuNotaOrig, sequenciaOrig });

				DynamicVO impostosImportacaoDest = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostosImportacao");

				impostosImportacaoDest.setProperty("NUNOTA", nuNotaDest);
				impostosImportacaoDest.setProperty("SEQUENCIA", sequenciaDest);
				impostosImportacaoDest.setProperty("BASEIMPOSTO", BigDecimalUtil.ZERO_VALUE);
				impostosImportacaoDest.setProperty("VLRDESPADUA", BigDecimalUtil.ZERO_VALUE);
				impostosImportacaoDest.setProperty("VLRIMPOSTO", BigDecimalUtil.ZERO_VALUE);
				impostosImportacaoDest.setProperty("VLRIOF", BigDecimalUtil.ZERO_VALUE);

				dwfEntityFacade.createEntity("ImpostosImportacao", impostosImportacaoDest);
			} catch (FinderException naoHaImpostoOrig) {
			}

			finderDeclaracaoImportacaoOrig.setFinderArguments(new Object[] { nuNotaOrig, sequenciaOrig });
			Collection<DynamicVO> declaracaoImportacaoOrigList = dwfEntityFacade.findByDynamicFinderAsVO(finderDeclaracaoImportacaoOrig);
			for (DynamicVO declaracaoImportacaoOrig : declaracaoImportacaoOrigList) {

				DynamicVO declaracaoImportacaoDest = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DeclaracaoImportacao");

				declaracaoImportacaoDest.setProperty("NUNOTA", nuNotaDest);
				declaracaoImportacaoDest.setProperty("SEQUENCIA", sequenciaDest);
				declaracaoImportacaoDest.setProperty("SEQDI", declaracaoImportacaoOrig.getProperty("SEQDI"));
				declaracaoImportacaoDest.setProperty("NRODOCUMENTO", declaracaoImportacaoOrig.getProperty("NRODOCUMENTO"));
				declaracaoImportacaoDest.setProperty("DTREGISTRO", declaracaoImportacaoOrig.getProperty("DTREGISTRO"));
				declaracaoImportacaoDest.setProperty("LOCDESEMBARACO", declaracaoImportacaoOrig.getProperty("LOCDESEMBARACO"));
				declaracaoImportacaoDest.setProperty("CODUFDESEMB", declaracaoImportacaoOrig.getProperty("CODUFDESEMB"));
				declaracaoImportacaoDest.setProperty("DTDESEMBARACO", declaracaoImportacaoOrig.getProperty("DTDESEMBARACO"));
				declaracaoImportacaoDest.setProperty("LOCDESEMBARACO", declaracaoImportacaoOrig.getProperty("LOCDESEMBARACO"));
				declaracaoImportacaoDest.setProperty("CODEXPORTADOR", declaracaoImportacaoOrig.getProperty("CODEXPORTADOR"));
				declaracaoImportacaoDest.setProperty("DOCIMP", declaracaoImportacaoOrig.getProperty("DOCIMP"));
				declaracaoImportacaoDest.setProperty("VLRPISIMP", BigDecimalUtil.ZERO_VALUE);
				declaracaoImportacaoDest.setProperty("VLRCOFINSIMP", BigDecimalUtil.ZERO_VALUE);

				dwfEntityFacade.createEntity("DeclaracaoImportacao", declaracaoImportacaoDest);
			}

			finderAdicoesImportacaoOrig.setFinderArguments(new Object[] { nuNotaOrig, sequenciaOrig });
			Collection<DynamicVO> adicoesImportacaoOrigList = dwfEntityFacade.findByDynamicFinderAsVO(finderAdicoesImportacaoOrig);
			for (DynamicVO adicoesImportacaoOrig : adicoesImportacaoOrigList) {
				DynamicVO adicoesImportacaoDest = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AdicoesImportacao");

				adicoesImportacaoDest.setProperty("NUNOTA", nuNotaDest);
				adicoesImportacaoDest.setProperty("SEQUENCIA", sequenciaDest);
				adicoesImportacaoDest.setProperty("SEQDI", adicoesImportacaoOrig.getProperty("SEQDI"));
				adicoesImportacaoDest.setProperty("SEQAD", adicoesImportacaoOrig.getProperty("SEQAD"));
				adicoesImportacaoDest.setProperty("NROADICAO", adicoesImportacaoOrig.getProperty("NROADICAO"));
				adicoesImportacaoDest.setProperty("CODFABRICANTE", adicoesImportacaoOrig.getProperty("CODFABRICANTE"));
				adicoesImportacaoDest.setProperty("VLRDESC", BigDecimalUtil.ZERO_VALUE);

				dwfEntityFacade.createEntity("AdicoesImportacao", adicoesImportacaoDest);
			}
		}
	}

	/**
	 * True for P movements when the validity parameter is on; otherwise follows the caller's
	 * atualizaPreco choice.
	 */
	private boolean deveInicializarProduto(DynamicVO notaDestinoVO) throws Exception {
		if (("P".equals(notaDestinoVO.getProperty("TIPMOV"))) && (this.consideraValidadeAoRecalcularPreco)) {
			return true;
		}
		return this.atualizaProduto;
	}
	
	/**
	 * Looks up the link by destination note, destination sequence, origin note and origin
	 * sequence. An existing link whose QTDATENDIDA equals the item QTDNEG (compared as doubles) is
	 * kept. Any other existing link is removed and, like a missing one, replaced by a new link
	 * with QTDATENDIDA zero and status A. Example: QTDNEG 10 against QTDATENDIDA 10 keeps the row;
	 * against 0 it is recreated.
	 */
	private void fazLigacaoNaTgfvarNotaComplemento(BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, DynamicVO itemNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			PersistentLocalEntity varEntity = dwfFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[] { itemNota.asBigDecimal("NUNOTA"), itemNota.asBigDecimal("SEQUENCIA"), nuNotaOrig, sequenciaOrig });
			DynamicVO varVO = (DynamicVO) varEntity.getValueObject();
			if (itemNota.asDouble("QTDNEG") == varVO.asDouble("QTDATENDIDA")) {
				return;
			}
			varEntity.remove();
		} catch (FinderException ignored) {
		}

		DynamicVO tgfvarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

		tgfvarVO.setProperty("NUNOTA", itemNota.asBigDecimal("NUNOTA"));
		tgfvarVO.setProperty("SEQUENCIA", itemNota.asBigDecimal("SEQUENCIA"));
		tgfvarVO.setProperty("NUNOTAORIG", nuNotaOrig);
		tgfvarVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
		tgfvarVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
		tgfvarVO.setProperty("STATUSNOTA", "A");

		dwfFacade.createEntity("CompraVendavariosPedido", tgfvarVO);
	}

	/**
	 * Rewrites the origin header VO in place into a new destination header and returns the
	 * numbering messages, empty unless BASENUMERACAO is A. TOP code, TOP date and TIPMOV are set
	 * first, so tipMov below is the destination movement.
	 */
	@SuppressWarnings("rawtypes")
	private Collection<?> ajustaCabVOCopia(DynamicVO cabVO) throws Exception {
		Collection<?> mensagens = new ArrayList();
		cabVO.setProperty("CODTIPOPER", this.topDestinoVO.getProperty("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", this.topDestinoVO.getProperty("DHALTER"));
		cabVO.setProperty("TIPMOV", this.topDestinoVO.getProperty("TIPMOV"));
		long hoje = TimeUtils.getToday();
		String tipMov = cabVO.asString("TIPMOV");
		
		// A TOP listed in the parceiro matriz parameter is refused with COM_E00066 before any
		// other change.
		if (ehTopPedidoParceiroMatriz(this.topDestinoVO.asBigDecimal("CODTIPOPER").intValue())) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00066", new MGEModelException("A Cópia de pedido com TOP relacionada no parâmetro: \"TOP de Pedido Parceiro Matriz\" ainda não foi implementada."));
		}

		// With OBTERVLRMOEDAFAT S and a currency on the note, the currency rate is fetched for
		// today.
		if (("S".equals(this.topDestinoVO.asString("OBTERVLRMOEDAFAT"))) && (cabVO.getProperty("CODMOEDA") != null)) {
			cabVO.setProperty("VLRMOEDA", ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimal("CODMOEDA"), new Timestamp(hoje)));
		}
		// ATUALINDENIZ -1 adds the indemnity to the note value: VLRNOTA 100 and VLRINDENIZ 5 give
		// 105. VLRINDENIZ is zeroed further down.
		if (this.topDestinoVO.asBigDecimal("ATUALINDENIZ").intValue() == -1) {
			cabVO.setProperty("VLRNOTA", cabVO.asBigDecimal("VLRNOTA").add(cabVO.asBigDecimal("VLRINDENIZ")));
		}
		if ("A".equals(this.topDestinoVO.asString("CALCICMS"))) {
			cabVO.setProperty("BASEICMS", BigDecimal.ZERO);
			cabVO.setProperty("VLRICMS", BigDecimal.ZERO);
		}
		// Must run before the field clearing below, which nulls CHAVENFE; D or E complements keep
		// it as the referenced key.
		if ((Arrays.asList(new String[] { "D", "E" }).contains(this.topDestinoVO.asString("TIPMOV")))
				&& (ComercialUtils.ehTopComplemento(this.topDestinoVO))
				&& (cabVO.getProperty("CHAVENFE") != null)) {
			cabVO.setProperty("CHAVENFEREF", cabVO.getProperty("CHAVENFE"));
		}
		// Dropping references and the key makes the VO describe a new header instead of the
		// origin.
		cabVO.clearReferences();
		cabVO.setPrimaryKey(null);
		// Clears document numbers, electronic-document keys, protocols, batches and statuses that
		// belong to the origin document, including NUNOTA.
		String[] camposParaAnular = { "VOLUME", "QTDVOL", "CHAVENFE", "CHAVECTE", "CODMAQ", "DANFE", "DTFATUR", "DHPROTOC", "DHREGDPEC", "NULOTECTE", "NULOTENFE", "NULOTENFSE", "NUMALEATORIO", "NUMALEATORIOCTE", "NUMCOTACAO", "NUMNFSE", "NUMPROTOC", "NUMPROTOCCTE", "NUMREGDPEC", "NUNOTA", "NUNOTAPEDFRET", "TPEMISNFE", "TPEMISCTE", "TPEMISNFSE", "SITUACAOCTE", "STATUSCTE", "STATUSNFE", "STATUSNFSE", "DHTIPVENDA", "COMGER", "NUREM", "CHAVENFSE", "DHEMISSEPEC", "NUODP", "VLRLIQITEMNFE", "DISDESAUTIMPEMB" };
		for (String nomeCampo : camposParaAnular) {
			cabVO.setProperty(nomeCampo, null);
		}
		// Intermediary, presence indicator and PENDENTE come from the destination TOP; the copy
		// starts with status A, not approved and no commission.
		cabVO.setProperty("INTERMED", this.topDestinoVO.asString("INTERMED"));
		cabVO.setProperty("CODINTERM", this.topDestinoVO.asBigDecimal("CODINTERM"));
		cabVO.setProperty("INDPRESNFCE", this.topDestinoVO.asString("INDPRESNFCE"));
		cabVO.setProperty("COMISSAO", BigDecimal.ZERO);
		cabVO.setProperty("APROVADO", "N");
		cabVO.setProperty("NROREDZ", BigDecimal.ZERO);
		cabVO.setProperty("PENDENTE", this.topDestinoVO.getProperty("PENDENTE"));
		cabVO.setProperty("VLRINDENIZ", BigDecimal.ZERO);
		cabVO.setProperty("AGRUPFINNOTA", null);
		cabVO.setProperty("CONFIRMNOTAFAT", null);
		cabVO.setProperty("STATUSNOTA", "A");
		// A forecast delivery date before today is dropped; DTNEG becomes today.
		if ((cabVO.asTimestamp("DTPREVENT") != null) && (cabVO.asTimestamp("DTPREVENT").getTime() < hoje)) {
			cabVO.setProperty("DTPREVENT", null);
		}
		cabVO.setProperty("DTMOV", null);
		cabVO.setProperty("HRMOV", null);
		cabVO.setProperty("DTNEG", new Timestamp(hoje));
		// NUMNOTA is reset to zero unless the note has a non-zero CODPARCDEST and the TOP's
		// BASENUMERACAO is S; for example CODPARCDEST 0 always resets it.
		if (((cabVO.asBigDecimal("CODPARCDEST") == null) || (cabVO.asBigDecimal("CODPARCDEST").intValue() == 0))
				|| (!"S".equals(this.topDestinoVO.asString("BASENUMERACAO")))) {
			cabVO.setProperty("NUMNOTA", BigDecimal.ZERO);
		}
		// BASENUMERACAO A numbers the note now, and the numbering messages become the return
		// value.
		if ("A".equals(this.topDestinoVO.asString("BASENUMERACAO"))) {
			NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();

			numeracaoHelper.numerarNota(cabVO, this.topDestinoVO);
			mensagens = numeracaoHelper.getMensagens();
		}
		Timestamp dtFatur = cabVO.asTimestamp("DTFATUR");
		if ((dtFatur != null) && (dtFatur.getTime() < hoje)) {
			cabVO.setProperty("DTFATUR", new Timestamp(hoje));
		}
		// DTENTSAI, set from the caller's date, moves to today when it lies in the past; a future
		// date stays.
		Timestamp dtEntSai = cabVO.asTimestamp("DTENTSAI");
		if ((dtEntSai != null) && (dtEntSai.getTime() < hoje)) {
			cabVO.setProperty("DTENTSAI", new Timestamp(hoje));
		}
		// T and Q movements drop a non-zero sale type and its date.
		if (("T-Q".indexOf(tipMov) > -1) && (cabVO.asBigDecimal("CODTIPVENDA").intValue() != 0)) {
			cabVO.setProperty("CODTIPVENDA", BigDecimal.ZERO);
			cabVO.setProperty("DHTIPVENDA", null);
		}
		// Employee fields survive only for Q, J or L movements.
		if ("Q-J-L".indexOf(tipMov) == -1) {
			cabVO.setProperty("CODFUNC", null);
			cabVO.setProperty("CODEMPFUNC", null);
		}
		Timestamp dtVal = cabVO.asTimestamp("DTVAL");
		// A P movement whose DTVAL is missing or past gets today plus diasValidadeVenda days when
		// the parameter is on. Field 5 is Calendar.DATE, so a value of 30 gives a date thirty days
		// ahead.
		if ((("P".equals(tipMov)) && ((dtVal == null) || (dtVal.getTime() < hoje))) && (this.considerarDtValidadeRecalcPreco)) {
			Calendar cal = new GregorianCalendar();
			cal.setTime(new Date(hoje));
			cal.add(5, this.diasValidadeVenda);
			cabVO.setProperty("DTVAL", new Timestamp(cal.getTimeInMillis()));
		}

		return mensagens;
	}

	/**
	 * Reshapes an origin item VO for the destination header: it retargets the item, resets
	 * quantities and fiscal fields, derives stock, reserve and third-party flags from the TOP, and
	 * may recalculate price and discount.
	 */
	private void ajustaItemVOCopia(DynamicVO itemOrigemVO, DynamicVO cabDestinoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		boolean usaSaldoPedido = MGECoreParameter.getParameterAsBoolean("com.pedido.usar.saldo.flex");

		BigDecimal nuNota = cabDestinoVO.asBigDecimal("NUNOTA");

		// Product and origin header are read before clearReferences drops the references they come
		// from.
		DynamicVO prodVO = (DynamicVO) itemOrigemVO.asDymamicVO("Produto");
		DynamicVO cabOrigemVO = (DynamicVO) itemOrigemVO.asDymamicVO("CabecalhoNota");

		itemOrigemVO.setAceptTransientProperties(true);

		itemOrigemVO.setProperty("CODPRODPAIMP", null);

		itemOrigemVO.setProperty("NUNOTA", nuNota);
		// With flexible order balance the origin SEQUENCIA is kept, matching the VLRACRESCDESC
		// ordering in duplicaItens.
		if (!usaSaldoPedido) {
			itemOrigemVO.setProperty("SEQUENCIA", null);
		}
		itemOrigemVO.setProperty("PRODUTONFE", null);
		itemOrigemVO.setProperty("ORIGPROD", null);

		// CFOP starts at zero; duplicarNotas later runs atualizaCFO on the whole note.
		itemOrigemVO.setProperty("CODCFO", BigDecimal.ZERO);
		itemOrigemVO.setProperty("CODEMP", cabDestinoVO.getProperty("CODEMP"));
		itemOrigemVO.setProperty("STATUSNOTA", cabDestinoVO.asString("STATUSNOTA"));
		itemOrigemVO.setProperty("PENDENTE", cabDestinoVO.asString("PENDENTE"));
		itemOrigemVO.setProperty("FATURAR", "S");
		itemOrigemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		itemOrigemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		itemOrigemVO.setProperty("QTDWMS", BigDecimal.ZERO);
		itemOrigemVO.setProperty("QTDFIXADA", BigDecimal.ZERO);
		itemOrigemVO.setProperty("SEQUENCIAFISCAL", null);

		itemOrigemVO.clearReferences();
		itemOrigemVO.setPrimaryKey(null);
		// Only cleared when the VO carries that column.
		if (itemOrigemVO.containsProperty("AD_IDCONSULTA")) {
			itemOrigemVO.setProperty("AD_IDCONSULTA", null);
		}

		// When the destination header's TOP differs from the helper's TOP, CFOP and the ICMS and
		// IPI bases and values start at zero.
		if (cabDestinoVO.asBigDecimal("CODTIPOPER").intValue() != this.topDestinoVO.asBigDecimal("CODTIPOPER").intValue()) {
			itemOrigemVO.setProperty("CODCFO", BigDecimal.ZERO);

			itemOrigemVO.setProperty("BASEICMS", BigDecimal.ZERO);
			itemOrigemVO.setProperty("VLRICMS", BigDecimal.ZERO);
			itemOrigemVO.setProperty("BASEIPI", BigDecimal.ZERO);
			itemOrigemVO.setProperty("VLRIPI", BigDecimal.ZERO);
		}

		// A TOP with ATUALTRANSG zero drops the group; otherwise a missing item group is taken
		// from the product.
		if (this.topDestinoVO.asInt("ATUALTRANSG") == 0) {
			itemOrigemVO.setProperty("GRUPOTRANSG", null);
		} else if (itemOrigemVO.getProperty("GRUPOTRANSG") == null) {
			itemOrigemVO.setProperty("GRUPOTRANSG", prodVO.getProperty("GRUPOTRANSG"));
		}

		// Example: ATUALEST R gives RESERVA S and, outside the raw-material path, ATUALESTOQUE 1;
		// E gives 1, B gives -1, and any other value gives 0.
		if ("R".equals(this.topDestinoVO.asString("ATUALEST"))) {
			itemOrigemVO.setProperty("RESERVA", "S");
		} else {
			itemOrigemVO.setProperty("RESERVA", "N");
		}

		BigDecimal atualEst = null;
		String topAtualEst = this.topDestinoVO.asString("ATUALEST");
		// Items that use the raw-material rule take ATUALESTMP from the TOP instead.
		if (ComercialUtils.usaAutalestMP(itemOrigemVO.asString("USOPROD"), itemOrigemVO.asString("RESERVA"))) {
			atualEst = this.topDestinoVO.asBigDecimal("ATUALESTMP");
		} else if ("B".equals(topAtualEst)) {
			atualEst = BigDecimal.valueOf(-1L);
		} else {
			atualEst = "R-E".indexOf(topAtualEst) > -1 ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		itemOrigemVO.setProperty("ATUALESTOQUE", atualEst);
		
		// Lot status is derived from the TOP's STATUSBAIXAEST.
		itemOrigemVO.setProperty("STATUSLOTE", EstoqueHelpper.getStatusLote(this.topDestinoVO.asString("STATUSBAIXAEST")));
		// Third-party stock is off for TOP setting N, for USOPROD S items and for complements; P
		// or T turn it on with the TOP setting.
		if (("N".equals(this.topDestinoVO.asString("ATUALESTTERC")))
				|| ("S".equals(itemOrigemVO.asString("USOPROD")))
				|| (ComercialUtils.ehTopComplemento(this.topDestinoVO))) {
			itemOrigemVO.setProperty("TERCEIROS", "N");
			itemOrigemVO.setProperty("ATUALESTTERC", "N");
		}
		else if (("P".equals(this.topDestinoVO.asString("ATUALESTTERC")))
				|| ("T".equals(this.topDestinoVO.asString("ATUALESTTERC")))) {
			itemOrigemVO.setProperty("TERCEIROS", "S");
			itemOrigemVO.setProperty("ATUALESTTERC", this.topDestinoVO.asString("ATUALESTTERC"));
		} else {
			// Otherwise third-party status depends on an Estoque row keyed by company, product,
			// origin local, control, destination partner and type T: found gives S with the TOP
			// setting, missing gives N.
			try {
				dwfFacade.findEntityByPrimaryKey("Estoque", new Object[] { itemOrigemVO.getProperty("CODEMP"),
						itemOrigemVO.getProperty("CODPROD"), itemOrigemVO.getProperty("CODLOCALORIG"),
						itemOrigemVO.getProperty("CONTROLE"), cabDestinoVO.getProperty("CODPARC"), "T" });
				itemOrigemVO.setProperty("TERCEIROS", "S");
				itemOrigemVO.setProperty("ATUALESTTERC", this.topDestinoVO.asString("ATUALESTTERC"));
			} catch (FinderException e) {
				itemOrigemVO.setProperty("TERCEIROS", "N");
				itemOrigemVO.setProperty("ATUALESTTERC", "N");
			}
		}

		// Price is recalculated when the TOP updates price on billing or prices are to be updated,
		// and either the parameter is off, the origin has no DTVAL, or DTVAL is before the
		// destination DTNEG. Example: DTVAL yesterday against DTNEG today recalculates; a future
		// DTVAL with the parameter on keeps the origin price.
		boolean paramDtValRecalcPreco = ((Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco")).booleanValue();
		boolean refazerDesconto = false;
		if ((("S".equals(this.topDestinoVO.asString("ATUALPRECOFAT"))) || (this.atualizaProduto))
				&& ((!paramDtValRecalcPreco)
						|| (cabOrigemVO.getProperty("DTVAL") == null) || (cabOrigemVO.asTimestamp("DTVAL").getTime() < cabDestinoVO.asTimestamp("DTNEG").getTime()))) {
			if (this.centralFaturamento == null) {
				this.centralFaturamento = new CentralFaturamento();
			}
			refazerDesconto = this.centralFaturamento.recalcularPreco(cabDestinoVO, itemOrigemVO, cabOrigemVO, this.topDestinoVO);

			boolean paramDescIndenizacao = ((Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao")).booleanValue();
			// Discounts are redone only when recalcularPreco asks for it and the quantity is
			// positive or, with com.calcular.desconto.indenizacao on, for USOPROD D items.
			if ((refazerDesconto) && ((itemOrigemVO.asDouble("QTDNEG") > 0.0D) || ((paramDescIndenizacao) && ("D".equals(itemOrigemVO.asString("USOPROD")))))) {
				this.centralFaturamento.refazVlrDesc(itemOrigemVO, prodVO);
			}
		}
	}

	/**
	 * Reloads the origin header and copies each VO of the named child collection with references
	 * cleared and NUNOTA set to the destination; other values keep their origin contents.
	 */
	private void duplicaRelacionamentoCab(String entityName, BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaOrig });

		Collection<EntityVO> destino = cabVO.asCollection(entityName);

		for (EntityVO destinoVO : destino) {
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUNOTA", nuNotaDest);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}

	/**
	 * Copies each progressive-discount step of the origin item to the destination item, keeping
	 * its ORDEM and PERCENTUAL.
	 */
	private void duplicaDescontoProgressivo(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, BigDecimal sequenciaOrig, BigDecimal sequenciaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNotaOrig, sequenciaOrig });

		Collection<DynamicVO> descontosProgressivos = dwfFacade.findByDynamicFinderAsVO(finder);
		for (DynamicVO descontoProgressivoVO : descontosProgressivos) {
			descontoProgressivoVO.clearReferences();
			descontoProgressivoVO.setProperty("NUNOTA", nuNotaDest);
			descontoProgressivoVO.setProperty("SEQUENCIA", sequenciaDest);
			descontoProgressivoVO.setProperty("ORDEM", descontoProgressivoVO.asBigDecimal("ORDEM"));
			descontoProgressivoVO.setProperty("PERCENTUAL", descontoProgressivoVO.asBigDecimal("PERCENTUAL"));
			dwfFacade.createEntity("DescontoProgressivo", descontoProgressivoVO);
		}
	}

	/**
	 * Reads the SERVFATPARCMAT row of TSIPAR: the TOP matches when it equals INTEIRO or any
	 * comma-separated entry of TEXTO, so TEXTO "10, 20" matches 20 after trimming. Without a row
	 * the result is false, and a non-numeric entry makes Integer.valueOf throw. The JDBC session
	 * is closed in finally, also on failure.
	 */
	private boolean ehTopPedidoParceiroMatriz(int top) throws Exception
	{
		JdbcWrapper jdbc = null;
		boolean ehPedidoParcMatriz = false;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql("    INTEIRO, ");
			nativeSql.appendSql("    TEXTO ");
			nativeSql.appendSql(" FROM ");
			nativeSql.appendSql("    TSIPAR ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql("    CHAVE = 'SERVFATPARCMAT'");

			ResultSet rs = nativeSql.executeQuery();

			if (rs.next())
			{
				if (rs.getInt("INTEIRO") == top)
				{
					ehPedidoParcMatriz = true;
				}
				else
				{
					String texto = StringUtils.getEmptyAsNull(rs.getString("TEXTO"));
					if (texto != null){
						StringTokenizer tokenizer = new StringTokenizer(texto, ",");
						// Stops at the first matching entry.
						while (!ehPedidoParcMatriz && tokenizer.hasMoreTokens()){
							ehPedidoParcMatriz = Integer.valueOf(tokenizer.nextToken().trim()) == top;
						}
					}
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return ehPedidoParcMatriz;
	}
	
    /**
     * Result of one origin: its number, the destination number and the destination TOP's TIPMOV.
     */
    public static class Duplicacao {
		public BigDecimal numeroNotaOrigem;
		public BigDecimal numeroNotaDestino;
		public String tipMovDestino;
	}

	/**
	 * Caller options read once by buildHelper: dataSaida and serie go to every header,
	 * atualizaPreco becomes atualizaProduto, and codigoTopDestino selects the destination TOP.
	 */
	public static class DuplicacaoParams {
		public Timestamp dataSaida;
		public String serie;
		public boolean atualizaPreco;
		public BigDecimal codigoTopDestino;
		public boolean duplicarTodosItens;
		public boolean substituicao;

	}

}
