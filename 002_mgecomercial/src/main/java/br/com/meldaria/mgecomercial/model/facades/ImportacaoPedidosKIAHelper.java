/*
 * Imports vendor order files in a fixed-width layout, turns each order into a pending commercial
 * note, then records the outcome, queues notification e-mails and archives the file.
 * importarPedidos runs only when the Base64 XML configuration parameter is present. It first reads
 * every plain file in the pathProcessar folder, then rereads files in pathProcessados whose
 * ArquivoImportacaoPedido record is flagged REPROCESSAR = 'S'. processarArquivo parses header,
 * transaction and trailer lines into a ConteudoArquivo, which carries partner, carrier, transport
 * and per-order state through validarDadosPedido, gerarPedidosDoArquivo, registrarArquivoInfo and
 * enviarEmails. Each order is created in its own transaction, while the file record, e-mails and
 * move share one later transaction.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoImportadorPedidosKIA;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ImportacaoPedidosKIAHelper {

	/**
	 * Record kinds returned by getTipoIdentificador from the first character of a line;
	 * DESCONHECIDO covers blank lines and any other leading character, and processarArquivo skips
	 * those because its switch has no matching case.
	 */
	private final static int DESCONHECIDO = -1;
	private final static int HEADER = 0;
	private final static int TRANSACAO = 1;
	private final static int TRAILLER = 9;

	/**
	 * A transaction line holds up to QTD_COLUNAS_TRANSACAO order columns, each
	 * QTD_SEPARADOR_PEDIDO characters after the previous one; processaTransacao adds this shift to
	 * the column-relative fields below.
	 */
	private final static int QTD_SEPARADOR_PEDIDO = 50;
	private final static int QTD_COLUNAS_TRANSACAO = 3;

	/**
	 * Header fields: partner CNPJ, carrier partner code and transport way letter.
	 */
	private final static IndiceCampos CGC = new IndiceCampos(15, 28);
	private final static IndiceCampos CODIGOT = new IndiceCampos(33, 36);
	private final static IndiceCampos VIA = new IndiceCampos(63, 63);

	/**
	 * Transaction fields read through the per-column offset, except DATA, which is shared by all
	 * columns of the line.
	 */
	private final static IndiceCampos DATA = new IndiceCampos(7, 14);
	private final static IndiceCampos PEDIDO = new IndiceCampos(15, 20);
	private final static IndiceCampos TIPO = new IndiceCampos(21, 21);
	private final static IndiceCampos ITEM = new IndiceCampos(22, 37);
	private final static IndiceCampos QUANTIDADE = new IndiceCampos(38, 46);
	private final static IndiceCampos INSTRUCAO = new IndiceCampos(47, 47);

	/**
	 * CHASSI is shifted per column, while NSG and KM are always read at these fixed positions, so
	 * every item of one line gets the same NSG and KM in its observation.
	 */
	private final static IndiceCampos CHASSI = new IndiceCampos(48, 64);
	private final static IndiceCampos NSG = new IndiceCampos(165, 170);
	private final static IndiceCampos KM = new IndiceCampos(171, 176);

	/**
	 * Trailer field whose raw text is stored on ConteudoArquivo.
	 */
	private final static IndiceCampos INCLUSOES = new IndiceCampos(7, 14);

	/**
	 * Facade and session handle come from the caller; hnd runs every transaction opened by this
	 * class.
	 */
	private EntityFacade entityFacade;
	private JapeSession.SessionHandle hnd;

	/**
	 * Root of the importer XML configuration; its attributes give the folders, e-mail templates
	 * and internal recipients. It stays null when the parameter is empty, which turns
	 * importarPedidos into a no-op.
	 */
	private Element configImportadorElement;

	/**
	 * Equals this class's fully qualified name.
	 */
	public final static String RESOURCE_LOCK_ID = "br.com.meldaria.mgecomercial.model.facades.ImportacaoPedidosKIAHelper";

	public ImportacaoPedidosKIAHelper(EntityFacade entityFacade, JapeSession.SessionHandle hnd) throws Exception {
		this.entityFacade = entityFacade;
		this.hnd = hnd;

		// The parameter holds Base64-encoded XML; it is decoded and parsed, and its root is
		// detached from the Document so the element can be kept on its own.
		final String configImportadorPedidos = (String) MGECoreParameter.getParameter("config.importador.pedidos.kia");
		if (StringUtils.getEmptyAsNull(configImportadorPedidos) != null) {
			Document docConf = XMLUtils.buildDocumentFromString(new String(Base64Impl.decode(configImportadorPedidos)));
			configImportadorElement = docConf.detachRootElement();
		}
	}

	public void importarPedidos() throws Exception {

		// Without configuration nothing runs. New files go first, then reprocessing; a file
		// archived in this run only enters the reprocess query if its record is flagged 'S', and
		// registrarArquivoInfo writes REPROCESSAR = 'N'.
		if (configImportadorElement == null) { return; }

		processarNovosArquivos();
		reprocessarArquivos();

	}

	private void processarNovosArquivos() throws Exception {

		// A missing folder, or a path naming a plain file, aborts the whole run with a registered
		// error before any file is read.
		final String pathProcessar = XMLUtils.getAttributeAsString(configImportadorElement, "pathProcessar");
		File folder = new File(pathProcessar);
		if (!folder.exists()) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00373", new Exception("Diretório: " + pathProcessar + " não existe"));
		}

		if (folder.isFile()) {
			throw SKError.registry(TSLevel.ERROR, "COM_E00374", new Exception(folder.getAbsolutePath() + " deve ser uma pasta"));
		}

		// listFiles gives no guaranteed order, so files are handled in whatever order the file
		// system returns; subfolders are skipped.
		File[] files = folder.listFiles();

		for (File file : files) {
			if (file.isFile()) {
				// A fresh ConteudoArquivo without nuImp marks the file as new, so
				// registrarArquivoInfo creates records and moverArquivo archives it.
				ConteudoArquivo conteudoArquivo = new ConteudoArquivo();
				conteudoArquivo.nomeArquivo = file.getName();
				processarArquivo(conteudoArquivo, file);
			}
		}
	}

	private void reprocessarArquivos() throws Exception {

		final String pathProcessados = XMLUtils.getAttributeAsString(configImportadorElement, "pathProcessados");

		// Files flagged for reprocessing are expected in the processed folder; a single missing or
		// non-file entry throws and stops the remaining flagged files.
		Collection<DynamicVO> arquivosVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ArquivoImportacaoPedido", "this.REPROCESSAR = 'S'"));
		for (DynamicVO arqVO : arquivosVOs) {

			final String fileName = arqVO.asString("NOMEARQ");

			final File file = new File(pathProcessados, fileName);
			if (!file.exists()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00375", new Exception("Arquivo: " + fileName + " não existe"));
			}

			if (!file.isFile()) {
				throw SKError.registry(TSLevel.ERROR, "COM_E00376", new Exception(fileName + " não é um arquivo valido"));
			}

			ConteudoArquivo conteudoArquivo = new ConteudoArquivo();
			conteudoArquivo.nomeArquivo = file.getName();
			// Carrying the existing NUIMP makes registrarArquivoInfo update that record and its
			// PedidoImportado rows, and makes moverArquivo leave the file in place.
			conteudoArquivo.nuImp = arqVO.asBigDecimal("NUIMP");
			processarArquivo(conteudoArquivo, file);

		}

	}

	private void processarArquivo(final ConteudoArquivo conteudoArquivo, final File file) throws Exception {
		BufferedReader reader = null;
		try {

			// Reads with the platform default charset; the reader is closed in the finally block,
			// which also closes the wrapped stream.
			FileInputStream fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis));
			String linha;
			while ((linha = reader.readLine()) != null) {
				// Lines are handled in file order. Each transaction line adds orders and items to
				// the shared ConteudoArquivo, and a later header line would overwrite the partner,
				// carrier and transport values.
				switch (getTipoIdentificador(linha)) {
				case HEADER:
					processaHeader(linha, conteudoArquivo);
					break;
				case TRANSACAO:
					processaTransacao(linha, conteudoArquivo);
					break;
				case TRAILLER:
					processaTrailler(linha, conteudoArquivo);
					break;
				}
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		// A file that yields no orders gets no record, e-mail or move, so a new file remains in
		// the input folder and is read again on the next run.
		if (conteudoArquivo.pedidos.size() > 0) {
			// Orders are validated and created first, each in its own transaction, so their nuNota
			// and error state are ready for the summary steps below.
			gerarPedidosDoArquivo(conteudoArquivo);

			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {

						// Registration, both e-mail batches (internal first, then partner
						// contacts) and the move run in one transaction. registrarArquivoInfo
						// comes first because it resolves qtdIncluida and qtdNaoIncluida, which
						// the e-mails report.
						registrarArquivoInfo(conteudoArquivo);

						enviarEmails(conteudoArquivo, true);
						enviarEmails(conteudoArquivo, false);

						moverArquivo(conteudoArquivo, file);

					}
				});

			} catch (Exception e) {
				// A failure here is printed and not rethrown, so the caller's loop continues with
				// the next file.
				e.printStackTrace();

			}

		}
	}

	private int getTipoIdentificador(String linha) {
		int result = DESCONHECIDO;
		// Blank or null lines are DESCONHECIDO; otherwise only the first character decides, e.g. a
		// line starting with '9' is TRAILLER.
		if (StringUtils.getEmptyAsNull(linha) == null) { return result; }

		final String tipoRegistro = linha.substring(0, 1);
		if ("0".equals(tipoRegistro)) {
			result = HEADER;
		} else if ("1".equals(tipoRegistro)) {
			result = TRANSACAO;
		} else if ("9".equals(tipoRegistro)) {
			result = TRAILLER;
		}

		return result;
	}

	private void processaHeader(String linha, ConteudoArquivo conteudoArquivo) {
		// The CNPJ is read from the raw line, before the blank check below.
		conteudoArquivo.cnpj = CGC.getValue(linha);

		// A blank header becomes "-1" before the carrier code is read; a carrier code of -1 is
		// what validarDadosPedido reports as no carrier given.
		linha = StringUtils.getEmptyAsNull(linha);
		if (linha == null) {
			linha = "-1";
		}

		conteudoArquivo.codParcTransp = CODIGOT.asBigDecimal(linha);

		// A blank transport way is stored as the marker "vazio", which validarDadosPedido checks
		// to report it as not informed.
		String strCodVtp = StringUtils.getEmptyAsNull(VIA.getValue(linha));
		if (strCodVtp == null) {
			strCodVtp = "vazio";
		}

		conteudoArquivo.tipoVtp = "M".equals(strCodVtp) ? "Q" : strCodVtp; // Para bater com o tipo das vias de transporte no sistema.

	}

	private void processaTransacao(String linha, ConteudoArquivo conteudoArquivo) throws Exception {

		// DATA is read once at a fixed position and parsed as ddMMyyyy for each order first seen
		// on this line.
		final String data = DATA.getValue(linha);

		// Cada linha de transação traz até QTD_COLUNAS_TRANSACAO pedidos, deslocados de QTD_SEPARADOR_PEDIDO posições
		for (int i = 0; i < QTD_COLUNAS_TRANSACAO; i++) {
			// The column shifts are 0, 50 and 100 for i = 0, 1, 2; a column with a blank order
			// number is skipped.
			final int colPosition = i * QTD_SEPARADOR_PEDIDO;
			final String numPedido = PEDIDO.getValue(linha, colPosition);
			if (StringUtils.getEmptyAsNull(numPedido) != null) {
				Pedido pedido = null;
				// Orders are keyed by number across all lines of the file. The first line seen
				// fixes dtNeg and tipo, and later lines only add items to that order.
				if (conteudoArquivo.pedidos.containsKey(numPedido)) {
					pedido = conteudoArquivo.pedidos.get(numPedido);
				} else {
					pedido = new Pedido();
					pedido.dtNeg = TimeUtils.toTimestamp(data, "ddMMyyyy");
					pedido.tipo = TIPO.getValue(linha, colPosition);
					conteudoArquivo.pedidos.put(numPedido, pedido);
				}

				ItemPedido item = new ItemPedido();
				item.referencia = ITEM.getValue(linha, colPosition);
				// Each non-blank column always adds a new item, even when the same reference
				// already exists on the order.
				item.qtdNeg = QUANTIDADE.getValueQtd(linha, colPosition);
				// NSG and KM come from fixed positions, so they are the same for all three columns
				// of a line.
				item.obs = "CHASSI: " + CHASSI.getValue(linha, colPosition) + " | NSG: " + NSG.getValue(linha) + " | KM: " + KM.getValue(linha);
				item.instrucao = INSTRUCAO.getValue(linha,colPosition);

				pedido.itens.add(item);
			}
		}
	}

	private void processaTrailler(String linha, ConteudoArquivo conteudoArquivo) {
		// Only the raw trailer text is stored here.
		conteudoArquivo.qtdInclusoes = INCLUSOES.getValue(linha);

	}

	private void gerarPedidosDoArquivo(final ConteudoArquivo conteudoArquivo) throws Exception {
		// Sets a session-context property to TRUE before any note is created; it is set on every
		// call and not reset here.
		JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

		for (Map.Entry<String, Pedido> entry : conteudoArquivo.pedidos.entrySet()) {
			final String numPedido = entry.getKey();
			final Pedido pedido = entry.getValue();

			// Validation runs outside the transaction and may set hasErro, codTpd, pedidoModeloVO,
			// each item's codProd and the file-level partner fields. Only orders left without
			// error and not ignored reach creation.
			validarDadosPedido(conteudoArquivo, numPedido , pedido);

			if (!pedido.hasErro && !pedido.ignored) {

				try {

					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {

							// The template note found through the order type is turned into a new
							// note. Clearing its primary key, references and NUNOTA makes
							// createEntity insert a fresh CabecalhoNota, and clearing DTMOV,
							// HRMOV, DTFATUR, DHTIPVENDA and DHTIPOPER keeps the template's values
							// for them from being copied.
							final DynamicVO pedidoModeloVO = pedido.pedidoModeloVO;
							pedidoModeloVO.setPrimaryKey(null);
							pedidoModeloVO.clearReferences();
							pedidoModeloVO.setProperty("NUNOTA", null);

							pedidoModeloVO.setProperty("DTMOV", null);
							pedidoModeloVO.setProperty("HRMOV", null);
							pedidoModeloVO.setProperty("DTFATUR", null);
							pedidoModeloVO.setProperty("DHTIPVENDA", null);
							pedidoModeloVO.setProperty("DHTIPOPER", null);

							// Partner, carrier and transport way come from ConteudoArquivo as set
							// by the latest validarDadosPedido call. Order type, negotiation date
							// and the file's order number are per order, and status P marks the
							// note pending.
							pedidoModeloVO.setProperty("CODPARC", conteudoArquivo.codParc);
							pedidoModeloVO.setProperty("CODPARCTRANSP", conteudoArquivo.codParcTransp);
							pedidoModeloVO.setProperty("CODTPD", pedido.codTpd);
							pedidoModeloVO.setProperty("CODVTP", conteudoArquivo.codVtp);

							pedidoModeloVO.setProperty("DTNEG", pedido.dtNeg);
							pedidoModeloVO.setProperty("NUMPEDIDO2", numPedido);

							pedidoModeloVO.setProperty("STATUSNOTA", "P");

							// The partner's seller replaces the template's value only when it is
							// positive; a null or zero CODVEND keeps the template's value.
							if (BigDecimalUtil.getValueOrZero(conteudoArquivo.codVend).doubleValue() > 0) {
								pedidoModeloVO.setProperty("CODVEND", conteudoArquivo.codVend);
							}
							
							entityFacade.createEntity("CabecalhoNota", (EntityVO) pedidoModeloVO);
							// NUNOTA is read back from the VO after creation; when it is null, no
							// items, totals or financials are produced for the order.
							pedido.nuNota = pedidoModeloVO.asBigDecimal("NUNOTA");
							
							if (pedido.nuNota != null) {
								// The note's operation type must exist; its ATUALEST drives the
								// stock and reservation flags of each item.
								Collection<DynamicVO> tipoOperacaoVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", pedidoModeloVO.asBigDecimal("CODTIPOPER")));
								if (tipoOperacaoVOs.isEmpty()) {
									throw SKError.registry(TSLevel.ERROR, "COM_E00377", new Exception(" Top : " + pedidoModeloVO.asBigDecimal("CODTIPOPER") + " não encontrada!"));}
									DynamicVO tipoOperacaoVO = tipoOperacaoVOs.iterator().next();
								incluiItens(pedido.itens, pedido.nuNota, tipoOperacaoVO);
								
								final ImpostosHelpper impHelpper = new ImpostosHelpper();
								// Totals are computed after all items are inserted, and the
								// financial records are then rebuilt for the note.
								impHelpper.totalizarNota(pedido.nuNota);
								impHelpper.salvarNota();
								
								CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
								centralFinanceiro.inicializaNota(pedido.nuNota);
								centralFinanceiro.refazerFinanceiro();
								
							}
							
						}
					});

				} catch (Exception e) {
					// Any failure inside the block, including the missing-price error from
					// incluiItens, clears nuNota so the order is recorded without a note. The
					// exception text is kept as internal detail, and the order is marked with a
					// generic error.
					pedido.nuNota = null;
					appendMessage(pedido.msgErroInterno, e.getMessage());
					registraErro(pedido, "Erro interno. Consulte detalhes");
				}
			}

		}

	}

	private void incluiItens(Collection<ItemPedido> itensPedido, BigDecimal nuNota, DynamicVO topVO) throws Exception {

		// Items lacking a sale price are collected instead of aborting at once, so one error lists
		// every such product code; the error is thrown only after the other items are created.
		CentralItemNota centralItem = new CentralItemNota();
		final String topAtualEst = topVO.asString("ATUALEST");
		Collection<BigDecimal> itensSemPrecoVenda = new ArrayList<>();

		for (ItemPedido item : itensPedido) {
			CentralItemNota.ParamsInicializacaoProduto p = new CentralItemNota.ParamsInicializacaoProduto();
			p.codProd = item.codProd;
			p.nuNota = nuNota;
			// forcarCalcPreco requests a computed unit price; a null or zero VLRUNIT from that
			// call puts the product on the missing-price list and skips the item.
			p.forcarCalcPreco = true;
			ComercialUtils.PrecoUnitarioInfo pui = centralItem.inicializaProduto(p);
			if (BigDecimalUtil.getValueOrZero(pui.getVlrUnit()).doubleValue() == 0) {
				itensSemPrecoVenda.add(item.codProd);
				continue;
			}
			// A default ItemNota VO is filled from the file item and from the price info returned
			// by inicializaProduto.
			final DynamicVO itemVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ItemNota");

			itemVO.setProperty("NUNOTA", nuNota);

			itemVO.setProperty("CODPROD", item.codProd);

			// Quantidade //
			itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(item.qtdNeg, BigDecimalUtil.getValueOrZero(pui.getDecQtd()).intValue()));
			// The quantity set just above is rounded to the decimals given by getDecQtd (null
			// means zero); the observation carries the CHASSI, NSG and KM text built while
			// parsing.
			itemVO.setProperty("OBSERVACAO", item.obs);
			itemVO.setProperty("CODVOL", pui.getCodVol());

			// Preço unitário //
			itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
			// Cost, price table, base price, discount and usage all come from the same price
			// lookup as VLRUNIT.
			itemVO.setProperty("CUSTO", pui.getCusto());
			itemVO.setProperty("NUTAB", pui.getNuTab());
			itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
			itemVO.setProperty("VLRCUS", pui.getVlrCus());
			itemVO.setProperty("PERCDESC", pui.getPercDesc());
			itemVO.setProperty("USOPROD", pui.getUsoProd());

			// Preço Total //
			itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("QTDNEG")), 2));

			// Atualiza o estoque //
			if ("B".equals(topAtualEst)) {
				// ATUALEST 'B' gives -1; otherwise 'R' or 'E' gives 1 through the indexOf test on
				// "R-E", and a value such as 'N' gives 0.
				itemVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1));
			} else {
				itemVO.setProperty("ATUALESTOQUE", ("R-E".indexOf(topAtualEst) > -1) ? BigDecimal.ONE : BigDecimal.ZERO);
			}

			// Only ATUALEST 'R' marks the item as reserved.
			if ("R".equals(topAtualEst)) {
				itemVO.setProperty("RESERVA", "S");
			} else {
				itemVO.setProperty("RESERVA", "N");
			}

			// recalcularValores is called on the filled VO just before insertion, with the rounded
			// quantity passed as text.
			centralItem.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, nuNota);

			entityFacade.createEntity("ItemNota", (EntityVO) itemVO);
		}

		// Example: products 10 and 25 without a price give a message ending in "10,25"; throwing
		// here sends the order into gerarPedidosDoArquivo's catch.
		if (itensSemPrecoVenda.size() > 0) {
			StringBuffer strItensSemPrecoVenda = new StringBuffer("Existe(m) item(s) sem preço de venda: ");
			StringBuffer produtos = new StringBuffer();
			
			for (BigDecimal produtoSemPrecoVenda : itensSemPrecoVenda) {
				if (produtos.length() != 0){
					produtos.append(",");
				}
				
				produtos.append(produtoSemPrecoVenda);
			}
			
			strItensSemPrecoVenda.append(produtos.toString());
			
			throw SKError.registry(TSLevel.ERROR, "COM_E00378", new Exception(strItensSemPrecoVenda.toString()));
		}

	}

	private void validarDadosPedido(final ConteudoArquivo conteudoArquivo, final String numPedido , final Pedido pedido) throws Exception {
		// Validações Gerais
		Collection<DynamicVO> parceirosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { conteudoArquivo.cnpj }));
		// The partner, carrier and transport checks are file-level but run for every order, so
		// each failing order gets the same message. They don't return, so later checks can add
		// messages too. A CNPJ matching zero or several partners leaves codParc at zero, which
		// enviarEmails treats as no partner.
		if (!parceirosVO.isEmpty()) {
			if (parceirosVO.size() > 1) {
				registraErro(pedido, "Existe mais de um parceiro cadastrado para o CNPJ: " + conteudoArquivo.cnpj + " impossível importar");
				conteudoArquivo.codParc = BigDecimal.ZERO;
			} else {
				DynamicVO parceiroVO = parceirosVO.iterator().next();
				conteudoArquivo.codParc = parceiroVO.asBigDecimal("CODPARC");
				conteudoArquivo.nomeParc = parceiroVO.asString("NOMEPARC");

				conteudoArquivo.codVend = parceiroVO.asBigDecimal("CODVEND");
			}
		} else {
			registraErro(pedido, "Parceiro com CNPJ: " + conteudoArquivo.cnpj + " não encontrado");
			conteudoArquivo.codParc = BigDecimal.ZERO;
		}

		// A carrier code of -1 means none was given. Otherwise the carrier must exist, with a
		// FinderException reported as missing, and must have TRANSPORTADORA set.
		if (conteudoArquivo.codParcTransp.intValue() == -1) {
			registraErro(pedido, "Transportadora não informada.");

		} else {
			try {
				DynamicVO parceiroTranspVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", conteudoArquivo.codParcTransp);
				if (!parceiroTranspVo.asBoolean("TRANSPORTADORA")) {
					registraErro(pedido, "Parceiro transportadora: " + conteudoArquivo.codParcTransp + " não marcado como transportadora");
				}
			} catch (FinderException e) {
				registraErro(pedido, "Parceiro transportadora: " + conteudoArquivo.codParcTransp + " não existe");

			}
		}

		if (conteudoArquivo.tipoVtp.equals("vazio")) {
			registraErro(pedido, "Via de transporte não foi informada.");
		} else {
			// The transport way is the lowest CODVTP whose TIPO equals the header letter; e.g. a
			// header 'M' searches TIPO 'Q'.
			final Collection<DynamicVO> viaTransporteVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ViaTransporte", "this.CODVTP = (SELECT MIN(CODVTP) FROM TGFVTP VTP WHERE VTP.TIPO = ?)", new Object[] { conteudoArquivo.tipoVtp }));
			if (viaTransporteVOs.isEmpty()) {
				registraErro(pedido, "Via de transporte: " + conteudoArquivo.tipoVtp + " não existe");
			} else {
				DynamicVO viaTransporteVO = viaTransporteVOs.iterator().next();
				conteudoArquivo.codVtp = viaTransporteVO.asBigDecimal("CODVTP");
			}
		}
		// Validação de cada pedido
		int qtdDiasImportacao = MGECoreParameter.getParameterAsInt("config.importador.dias.nao.importar.pedido");
		// From here each failed check returns at once, so an order gets at most one of these
		// messages. A positive parameter compares the difference between dtNeg and now with the
		// limit; zero or less disables the check.
		if (qtdDiasImportacao > 0) {
			if (TimeUtils.getDifference(pedido.dtNeg, TimeUtils.getNow()) < qtdDiasImportacao) {
				registraErro(pedido, String.format("Data de negociação do pedido é anterior a %s dias", qtdDiasImportacao));
				return;
			}
		}

		// The order type is the lowest CODTPD whose SIGLA equals the order's tipo. Type 'I' is
		// refused, and CODMODPED names the template note used by gerarPedidosDoArquivo.
		Collection<DynamicVO> tiposDePedidoVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoPedido", "this.CODTPD = (SELECT MIN(CODTPD) FROM TGFTPD TPD WHERE TPD.SIGLA = ?)", new Object[] { pedido.tipo }));
		if (tiposDePedidoVO.isEmpty()) {
			registraErro(pedido, "Tipo de Pedido: " + pedido.tipo + " não cadastrado");
			return;
		}

		DynamicVO tipoDePedidoVO = tiposDePedidoVO.iterator().next();

		if ("I".equals(tipoDePedidoVO.asString("SIGLA"))) {
			registraErro(pedido, "Pedidos do tipo Inicial não podem ser importados automaticamente.");
			return;
		}

		pedido.codTpd = tipoDePedidoVO.asBigDecimal("CODTPD");

		final BigDecimal codPedidoModelo = tipoDePedidoVO.asBigDecimal("CODMODPED");
		try {
			// Any lookup failure, not only a FinderException, is reported as a missing template.
			pedido.pedidoModeloVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { codPedidoModelo });
		} catch (Exception e) {
			registraErro(pedido, String.format("Modelo de pedido: %s, definido para o Tipo de Pedido: %s, não encontrado.", codPedidoModelo, (tipoDePedidoVO.asBigDecimal("CODTPD") + " - " + tipoDePedidoVO.asString("DESCRICAO"))));
			return;
		}

		// An order already stored with the same number, date, partner and template operation type
		// is refused, so rereading a file does not duplicate its notes.
		Collection<DynamicVO> pedidosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUMPEDIDO2 = ? AND this.DTNEG = ? AND this.CODPARC = ? AND this.CODTIPOPER = ?", new Object[] { numPedido, pedido.dtNeg, conteudoArquivo.codParc, pedido.pedidoModeloVO.asBigDecimal("CODTIPOPER") }));
		if (!pedidosVO.isEmpty()) {
			final DynamicVO notaVO = pedidosVO.iterator().next();
			registraErro(pedido, String.format("Pedido: %s já foi encontrado no sistema para a nota: %s. Não será importado.", numPedido, notaVO.asBigDecimal("NUNOTA")));
			return;
		}

		int diasRepetirNumPedido = MGECoreParameter.getParameterAsInt("config.importador.dias.repeticao.numero.pedido");
		// With a positive window, only the most recent note by DTNEG with this number, partner and
		// operation type is compared against the limit.
		if (diasRepetirNumPedido > 0) {
			FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMPEDIDO2 = ? AND this.CODPARC = ? AND this.CODTIPOPER = ?", new Object[] { numPedido, conteudoArquivo.codParc, pedido.pedidoModeloVO.asBigDecimal("CODTIPOPER") });
			finder.setOrderBy("DTNEG DESC");
			Collection<DynamicVO> pedidosImportadosVO = entityFacade.findByDynamicFinderAsVO(finder);
			if (!pedidosImportadosVO.isEmpty()) {
				final DynamicVO ultPedidoImportadoVO = pedidosImportadosVO.iterator().next();
				if (TimeUtils.getDifference(ultPedidoImportadoVO.asTimestamp("DTNEG"), TimeUtils.getNow()) < diasRepetirNumPedido) {
					registraErro(pedido, String.format("O número de pedido : %s, já foi utilizado a menos de %s dias", numPedido, diasRepetirNumPedido));
					return;
				}
			}
		}

		// Validação dos produtos do pedido
		for (ItemPedido item : pedido.itens) {
			
			// Item checks continue after an error so that every bad item is listed. Only
			// instruction '1' is accepted, and the first product with the reference supplies
			// codProd.
			if (!"1".equals(item.instrucao)) {
				registraErro(pedido, "Sistema não está preparado para tratar instrução igual a 2-Alteração ou 3-Exclusão ou cancelamento");
				continue;
			}

			final Collection<DynamicVO> produtosVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] { item.referencia }));
			if (produtosVO.isEmpty()) {
				registraErro(pedido, "Não existe produto cadastrado para a referencia: " + item.referencia);
				continue;
			}

			DynamicVO produtoVO = produtosVO.iterator().next();
			item.codProd = produtoVO.asBigDecimal("CODPROD");

		}
	}

	private void registrarArquivoInfo(ConteudoArquivo conteudoArquivo) throws Exception {

		// nuImp chooses between updating the existing file record when reprocessing and replacing
		// any record with the same file name by a new one.
		BigDecimal nuImp = conteudoArquivo.nuImp;

		// Must run before QTDIMP and QTDNIMP are written, and before enviarEmails reads the same
		// counters.
		conteudoArquivo.resolveQtdInclusao();

		PersistentLocalEntity arquivoImportacaoPedidoEntity = null;
		DynamicVO arquivoImportacaoVO = null;
		if (nuImp != null) {
			arquivoImportacaoPedidoEntity = entityFacade.findEntityByPrimaryKey("ArquivoImportacaoPedido", nuImp);
			arquivoImportacaoVO = (DynamicVO) arquivoImportacaoPedidoEntity.getValueObject();
			// QTDVEZES counts how many times the file was processed: it is 1 on first import and
			// incremented on each reprocess.
			arquivoImportacaoVO.setProperty("QTDVEZES", arquivoImportacaoVO.asBigDecimal("QTDVEZES").add(BigDecimal.ONE));
		} else {
			entityFacade.removeByCriteria(new FinderWrapper("ArquivoImportacaoPedido", "this.NOMEARQ = ?", new Object[] { conteudoArquivo.nomeArquivo }));

			arquivoImportacaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ArquivoImportacaoPedido");
			arquivoImportacaoVO.setProperty("QTDVEZES", BigDecimal.ONE);
		}

		arquivoImportacaoVO.setProperty("NOMEARQ", conteudoArquivo.nomeArquivo);
		arquivoImportacaoVO.setProperty("DHIMP", TimeUtils.getNow());
		arquivoImportacaoVO.setProperty("CODPARC", conteudoArquivo.codParc == null ? BigDecimal.ZERO : conteudoArquivo.codParc);
		arquivoImportacaoVO.setProperty("QTDPEDIDOS", BigDecimal.valueOf(conteudoArquivo.pedidos.size()));
		arquivoImportacaoVO.setProperty("QTDIMP", BigDecimal.valueOf(conteudoArquivo.qtdIncluida));
		arquivoImportacaoVO.setProperty("QTDNIMP", BigDecimal.valueOf(conteudoArquivo.qtdNaoIncluida));
		// Clearing the flag keeps the file out of the next reprocessing query.
		arquivoImportacaoVO.setProperty("REPROCESSAR", "N");

		if (arquivoImportacaoPedidoEntity != null) {
			arquivoImportacaoPedidoEntity.setValueObject((EntityVO) arquivoImportacaoVO);
		} else {
			entityFacade.createEntity("ArquivoImportacaoPedido", (EntityVO) arquivoImportacaoVO);
		}

		for (Map.Entry<String, Pedido> entry : conteudoArquivo.pedidos.entrySet()) {
			// Order numbers become BigDecimal keys; a non-numeric order number throws
			// NumberFormatException here.
			final BigDecimal numPedido = new BigDecimal(entry.getKey());
			final Pedido pedido = entry.getValue();

			PersistentLocalEntity pedidoImportadoEntity = null;
			DynamicVO pedidoImportadoVO = null;

			if (nuImp != null) {
				// On reprocess, each order must already have a PedidoImportado row keyed by NUIMP
				// and order number.
				pedidoImportadoEntity = entityFacade.findEntityByPrimaryKey("PedidoImportado", new Object[] { nuImp, numPedido });
				pedidoImportadoVO = (DynamicVO) pedidoImportadoEntity.getValueObject();
			} else {

				entityFacade.removeByCriteria(new FinderWrapper("PedidoImportado", "this.NROPED = ? AND this.NUIMP = ?", new Object[] { numPedido, arquivoImportacaoVO.asBigDecimal("NUIMP") }));

				pedidoImportadoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PedidoImportado");
				pedidoImportadoVO.setProperty("NUIMP", arquivoImportacaoVO.asBigDecimal("NUIMP"));
			}

			pedidoImportadoVO.setProperty("NROPED", numPedido);
			pedidoImportadoVO.setProperty("NUNOTA", pedido.nuNota);
			pedidoImportadoVO.setProperty("STATUS", pedido.hasErro ? "N" : "I");
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append(pedido.msg.toString());
			appendMessage(msgBuf, pedido.msgErroInterno.toString());

			pedidoImportadoVO.setProperty("MSG", msgBuf.toString().toCharArray());

			if (pedidoImportadoEntity != null) {
				pedidoImportadoEntity.setValueObject((EntityVO) pedidoImportadoVO);
			} else {
				entityFacade.createEntity("PedidoImportado", (EntityVO) pedidoImportadoVO);
			}

		}

	}

	private void moverArquivo(ConteudoArquivo conteudoArquivo, File file) {
		// Reprocessed files already sit in the processed folder and are left alone. A new file is
		// deleted when a file with the same name already exists there, and otherwise renamed into
		// it; exceptions are only printed.
		if (conteudoArquivo.nuImp != null) { return; }

		try {
			final String pathProcessados = XMLUtils.getAttributeAsString(configImportadorElement, "pathProcessados");

			File newFile = new File(pathProcessados, file.getName());

			if (newFile.exists()) {
				file.delete();
			} else {
				file.renameTo(newFile);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void enviarEmails(ConteudoArquivo conteudoArquivo, boolean isInterno) throws Exception {

		File modeloEmail = null;
		Collection emails = null;
		// Internal mail uses the modeloIterno template and the comma-separated emailErros list. A
		// template that can't be loaded is ignored, leaving modeloEmail null so the built-in HTML
		// text is used.
		if (isInterno) {
			try {
				modeloEmail = ArquivoModeloUtils.getFile(XMLUtils.getAttributeAsString(configImportadorElement, "modeloIterno"));
			} catch (Exception e) {
			}

			final String emailsInternos = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(configImportadorElement, "emailErros"));
			emails = new ArrayList(StringUtils.buildTokens(emailsInternos, ",", new StringUtils.TokenBuilder() {

				public Object buildToken(String token) {
					return token;
				}

			}));

		} else {
			try {
				modeloEmail = ArquivoModeloUtils.getFile(XMLUtils.getAttributeAsString(configImportadorElement, "modeloExterno"));
			} catch (Exception e) {
			}

			if (BigDecimalUtil.getValueOrZero(conteudoArquivo.codParc).intValue() == 0) { return; // Não faz sentido tentar enviar um e-mail para um parceiro que não foi encontrado.
			}

			// Recipients are the partner's contacts flagged RECEMAILIMPPED = 'S'; each element
			// here is a contact VO, not a string.
			emails = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato", "this.CODPARC = ? AND this.RECEMAILIMPPED = 'S'", new Object[] { conteudoArquivo.codParc }));
		}

		String assunto = null;
		String mensagem = null;

		Collection<BigDecimal> anexosEmail = new ArrayList<BigDecimal>();

		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// Without a template, the body is built as HTML from the file name, import time, partner,
		// counters and the per-order summary.
		if (modeloEmail == null) {
			assunto = "Importação do arquivo: '" + conteudoArquivo.nomeArquivo + "'";
			StringBuffer msgBuff = new StringBuffer();

			msgBuff.append("Arquivo ").append(conteudoArquivo.nomeArquivo).append("<br>");
			msgBuff.append("Data de importação: ").append(df.format(TimeUtils.getNow())).append("<br>");
			msgBuff.append("Parceiro: ");
			if (conteudoArquivo.codParc.intValue() == 0) {
				msgBuff.append("Parceiro não encontrado no sistema").append("<br>");
			} else {
				msgBuff.append(conteudoArquivo.codParc).append("-").append(StringUtils.getNullAsEmpty(conteudoArquivo.nomeParc)).append("<br>");
			}

			msgBuff.append("Qtd. de pedidos no arquivo: ").append(conteudoArquivo.pedidos.size()).append("<br>");
			msgBuff.append("Qtd. de pedidos importada com sucesso: ").append(conteudoArquivo.qtdIncluida).append("<br>");
			msgBuff.append("Qtd. de pedidos com erro: ").append(conteudoArquivo.qtdNaoIncluida).append("<br><br>");
			msgBuff.append(getResumoErroPedidos(conteudoArquivo));
			mensagem = msgBuff.toString();

		} else {
			// With a template, the same values feed the template environment, and the processed
			// subject and body are used. Embedded images are stored once as AnexoMensagem rows,
			// and their NUANEXO keys are linked to every queued message below.
			AmbienteImpressaoImportadorPedidosKIA ambienteImpressao = AmbienteImpressaoImportadorPedidosKIA.build(conteudoArquivo.codParc, StringUtils.getNullAsEmpty(conteudoArquivo.nomeParc), df.format(TimeUtils.getNow()), conteudoArquivo.nomeArquivo, conteudoArquivo.pedidos.size(), conteudoArquivo.qtdIncluida, conteudoArquivo.qtdNaoIncluida, getResumoErroPedidos(conteudoArquivo));

			EMailProcessor eMailProcessor = new EMailProcessor(ambienteImpressao.getEnvironment());
			final InputStream in = new FileInputStream(modeloEmail);
			EMailProcessor.Message msgProcessada = eMailProcessor.process(in);
			assunto = msgProcessada.getSubject();
			mensagem = msgProcessada.getBody();

			if (msgProcessada.getImages() != null) {
				for (java.util.Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
					DynamicVO anexoMsgVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AnexoMensagem");
					EMailProcessor.Attachment attachment = img.getValue();
					anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
					anexoMsgVO.setProperty("ANEXO", attachment.getData());
					anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
					anexoMsgVO.setProperty("CID", img.getKey());
					final PersistentLocalEntity anexoImgEntity = entityFacade.createEntity("AnexoMensagem", (EntityVO) anexoMsgVO);

					anexoMsgVO = (DynamicVO) anexoImgEntity.getValueObject();
					BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
					anexosEmail.add(nuAnexo);
				}
			}
		}

		// Any failed order adds " (*)" to the subject, e.g. "Importação do arquivo: 'a.txt' (*)".
		if (conteudoArquivo.qtdNaoIncluida > 0) {
			assunto += " (*)";
		}

		// Encoding to ISO-8859-1 and decoding back replaces any character outside that charset
		// with '?'.
		char[] msgArray = new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray();

		// One queue entry is created per recipient, and partner contacts with a blank EMAIL are
		// skipped. Each entry is pending with up to three send attempts, and the attachments
		// created above are linked to it by CODFILA.
		for (Object email : emails) {
			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);

			if (isInterno) {
				filaVO.setEMAIL(email.toString());
				filaVO.setCODCON(BigDecimal.ZERO);

			} else {
				DynamicVO contatoVO = (DynamicVO) email;
				String emailContato = StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL"));

				if (emailContato == null) {
					continue;
				}
				
				filaVO.setEMAIL(emailContato);
				filaVO.setCODCON(BigDecimal.ZERO);

			}

			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
			filaVO.setMENSAGEM(msgArray);
			filaVO.setASSUNTO(assunto);

			PersistentLocalEntity filaEntity = entityFacade.createEntity("MSDFilaMensagem", filaVO);
			BigDecimal codFila = (BigDecimal) ((DynamicVO) filaEntity.getValueObject()).getProperty("CODFILA");

			for (BigDecimal nuAnexo : anexosEmail) {
				DynamicVO anexoPorMsgVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
				anexoPorMsgVO.setProperty("CODFILA", codFila);
				anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
				entityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
			}

		}

	}

	/**
	 * Builds the HTML per-order summary used by both e-mail forms. Only user messages appear, with
	 * newlines turned into <br>, while msgErroInterno goes only to the PedidoImportado record.
	 */
	private String getResumoErroPedidos(ConteudoArquivo conteudoArquivo) {
		StringBuffer resumoPedido = new StringBuffer();
		final String erroMark = "<b><font color='red'>ERRO</font></b>";
		final String sucessoMark = "<b><font color='green'>SUCESSO</font></b>";

		for (Map.Entry<String, Pedido> entry : conteudoArquivo.pedidos.entrySet()) {
			final String numPedido = entry.getKey();
			final Pedido pedido = entry.getValue();
			resumoPedido.append("NRO PEDIDO: ").append(numPedido).append(" STATUS: ").append(pedido.hasErro ? erroMark : sucessoMark).append("<BR>");

			if (pedido.hasErro) {
				resumoPedido.append("DETALHES DO ERRO").append("<br>");
				resumoPedido.append(StringUtils.getNullAsEmpty(pedido.msg).replaceAll("\n", "<br>")).append("<br>");
				resumoPedido.append("--------------------------------------------------------------<br>");
			}

		}

		return resumoPedido.toString();

	}

	/**
	 * Any registered message marks the order as failed. During validation this blocks its
	 * creation; afterwards it gives STATUS N and shows ERRO in the summary.
	 */
	private void registraErro(Pedido pedido, String msg) {
		pedido.hasErro = true;
		appendMessage(pedido.msg, msg);
	}

	/**
	 * Adds a newline only when the buffer already has text, so the combined message never starts
	 * with a blank line.
	 */
	private void appendMessage(StringBuffer buf, String msg) {
		if (buf.length() > 0) {
			buf.append("\n");
		}
		buf.append(msg);
	}



}
