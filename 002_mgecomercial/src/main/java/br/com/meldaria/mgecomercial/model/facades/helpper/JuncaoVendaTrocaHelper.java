package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Accumulates messages per e-mail address while sales and trade orders are joined; they are later
 * queued by enviarEmails or read back by getLog.
 */
public class JuncaoVendaTrocaHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	// Mapeia as mensagens por e-mail
	private Map<String, Collection<String>> mensagensPorEmail = new HashMap<>();

	// Informações de parêmtros
	private int diasBuscarPedidos;
	private BigDecimal topPedVenda;
	private BigDecimal topPedTroca;
	private BigDecimal percMaxDescTroca;
	private String email;

	private static final String SEM_EMAIL = "<sem e-mail>";

	public void addEmail(String email, String mensagem) {
		// A null or empty address is stored under SEM_EMAIL; enviarEmails never queues those
		// messages, but getLog still returns them.
		email = StringUtils.getEmptyAsNull(email) == null ? SEM_EMAIL : email;
		if (!mensagensPorEmail.containsKey(email)) {
			mensagensPorEmail.put(email, new ArrayList<String>());
		}
		mensagensPorEmail.get(email).add(mensagem);
	}

	/**
	 * Opens its own session on the DWF facade's JDBC wrapper and always closes it in the finally
	 * block; the parameter fields must be set before the call.
	 */
	public void juntarPedidosTrocaVenda() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Busca os pedidos de venda a serem atualizados
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			// Calcula data inicial e data fim para escolher os pedidos de venda
			Timestamp dtFimBuscaPedidos = new Timestamp(TimeUtils.getToday());
			// The window runs from today minus diasBuscarPedidos days to today; with 7 it covers
			// the seven days before today plus today, and with 0 both bounds are today.
			Timestamp dtInicioBuscaPedidos = new Timestamp(TimeUtils.add(dtFimBuscaPedidos.getTime(), -diasBuscarPedidos, Calendar.DATE));

			// Cria NativeSql de pedido de venda
			NativeSql queCabPedVenda = new NativeSql(jdbc);
			queCabPedVenda.loadSql(getClass(), "queCabPedVenda.sql");
			queCabPedVenda.setNamedParameter("CODTIPOPER", topPedVenda);
			queCabPedVenda.setNamedParameter("DTINICIO", dtInicioBuscaPedidos);
			queCabPedVenda.setNamedParameter("DTFIM", dtFimBuscaPedidos);
			queCabPedVenda.setNamedParameter("PERCDESC", percMaxDescTroca);

			// Para cada pedido de venda, localiza um pedido de troca na mesma
			// empresa, na mesma data e para o mesmo parceiro. Se o valor do
			// pedido de troca couber no valor permitido de desconto do pedido
			// de venda, os itens de troca são importados para o pedido de venda

			// Percorre todos os pedidos de venda
			ResultSet rsetCabPedVenda = null;
			try {
				rsetCabPedVenda = queCabPedVenda.executeQuery();

				// Cria a NativeSQL de cabeçalho de pedido de troca
				NativeSql queCabPedTroca = new NativeSql(jdbc);
				queCabPedTroca.loadSql(this.getClass(), "queCabPedTroca.sql");
				// Statements are reused because this query runs once per sales order in the loop
				// below.
				queCabPedTroca.setReuseStatements(true);

				// Cria a NativeSQL de itens de pedido de troca
				NativeSql queItePedTroca = new NativeSql(jdbc);
				queItePedTroca.loadSql(this.getClass(), "queItePedTroca.sql");
				queItePedTroca.setReuseStatements(true);

				// Holds trade orders already reported in this call, so a trade order matched by
				// several sales orders (same company, partner and date) produces only one message.
				Collection<BigDecimal> pedidosTrocaNaoUnidos = new HashSet<BigDecimal>();

				while (rsetCabPedVenda.next()) {
					// Busca o primeiro pedido de troca relacionado ao parceiro da venda
					queCabPedTroca.setNamedParameter("CODTIPOPER", topPedTroca);
					queCabPedTroca.setNamedParameter("CODEMP", rsetCabPedVenda.getBigDecimal("CODEMP"));
					queCabPedTroca.setNamedParameter("CODPARC", rsetCabPedVenda.getBigDecimal("CODPARC"));
					queCabPedTroca.setNamedParameter("DTNEG", rsetCabPedVenda.getTimestamp("DTNEG"));
					ResultSet rsetCabPedTroca = null;
					try {
						rsetCabPedTroca = queCabPedTroca.executeQuery();
						// Sem pedido de troca, o pedido de venda é ignorado
						if (rsetCabPedTroca.next()) {
							// Configurou os dados do pedido de troca
							queItePedTroca.setNamedParameter("CODTIPOPER", topPedTroca);
							queItePedTroca.setNamedParameter("CODEMP", rsetCabPedVenda.getBigDecimal("CODEMP"));
							queItePedTroca.setNamedParameter("CODPARC", rsetCabPedVenda.getBigDecimal("CODPARC"));
							queItePedTroca.setNamedParameter("DTNEG", rsetCabPedVenda.getTimestamp("DTNEG"));

							// The comparison uses doubles, and an equal value still counts as
							// fitting.
							if (rsetCabPedVenda.getDouble("VLRPERMITIDO") >= rsetCabPedTroca.getDouble("VLRNOTA")) {
								// Entra nesta condição significa que o valor do pedido de troca
								// cabe dentro do valor do pedido de venda

								ResultSet rsetItePedTroca = null;
								try {
									rsetItePedTroca = queItePedTroca.executeQuery();

									// Copia os itens do pedido de troca para o pedido de venda e marca o item
									// como NÃO pendente
									while (rsetItePedTroca.next()) {
										// Cria o item de nota
										DynamicVO newIteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
										// Defaults must be applied before the copied fields,
										// because inicializaItemNota sets VLRDESC to zero and
										// would erase the discount if called later.
										inicializaItemNota(newIteVO);
										// The new item belongs to the sales order, while company,
										// product, quantity and values come from the trade item.
										newIteVO.setProperty("NUNOTA", rsetCabPedVenda.getBigDecimal("NUNOTA"));
										newIteVO.setProperty("CODEMP", rsetItePedTroca.getBigDecimal("CODEMP"));
										newIteVO.setProperty("CODPROD", rsetItePedTroca.getBigDecimal("CODPROD"));
										// The discount equals the item total, so the trade item's
										// full value is discounted on the sales order.
										newIteVO.setProperty("VLRDESC", rsetItePedTroca.getBigDecimal("VLRTOT"));
										newIteVO.setProperty("QTDNEG", rsetItePedTroca.getBigDecimal("QTDNEG"));
										newIteVO.setProperty("VLRUNIT", rsetItePedTroca.getBigDecimal("VLRUNIT"));
										newIteVO.setProperty("VLRTOT", rsetItePedTroca.getBigDecimal("VLRTOT"));
										newIteVO.setProperty("CODVOL", rsetItePedTroca.getString("CODVOL"));

										// Cria o item de nota
										dwfEntityFacade.createEntity("ItemNota", (EntityVO) newIteVO);

										// muda o status do item do pedido de troca para NÃO PENDENTE
										PersistentLocalEntity iteTrocaEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
												new Object[] { rsetItePedTroca.getBigDecimal("NUNOTA"), rsetItePedTroca.getBigDecimal("SEQUENCIA") });
										DynamicVO iteTrocaVO = (DynamicVO) iteTrocaEntity.getValueObject();
										iteTrocaVO.setProperty("PENDENTE", "N");
										iteTrocaEntity.setValueObject((EntityVO) iteTrocaVO);
									}
								} finally {
									JdbcUtils.closeResultSet(rsetItePedTroca);
								}
							} else {
								// Entra nesta condição significa que não cabe o pedido de troca dentro do valor
								// do pedido de venda

								ResultSet rsetItePedTroca = null;
								try {
									rsetItePedTroca = queItePedTroca.executeQuery();
									// Only the first item row is read, just to get the trade order
									// number; a null number is recorded as zero.
									if (rsetItePedTroca.next()) { // Verifica somente se existe pelo menos um item
										BigDecimal nuNotaTroca = BigDecimalUtil.getValueOrZero(rsetItePedTroca.getBigDecimal("NUNOTA"));
										if (!pedidosTrocaNaoUnidos.contains(nuNotaTroca)) {
											SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
											String msg = "O pedido de troca [" + nuNotaTroca
													+ "] não foi descontado no pedido de venda porque o valor ultrapassou o máximo de desconto de troca.\n" + "Data de execução do agendador:  "
													+ df.format(TimeUtils.getNow());
											addEmail(email, msg);
											pedidosTrocaNaoUnidos.add(nuNotaTroca);
										}
									}
								} finally {
									JdbcUtils.closeResultSet(rsetItePedTroca);
								}
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rsetCabPedTroca);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetCabPedVenda);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Faz o envio dos e-mails para todos os endereços contidos na chave
	 * 
	 * @throws Exception
	 */
	public void enviarEmails() throws Exception {
		for (Map.Entry<String, Collection<String>> emailEntry : mensagensPorEmail.entrySet()) {
			if (SEM_EMAIL.equals(emailEntry.getKey())) {
				continue;
			}

			// Monta a mensagem conforme o e-mail contido na chave
			StringBuffer mensagem = new StringBuffer();
			Iterator<String> ite = emailEntry.getValue().iterator();
			while (ite.hasNext()) {
				String emailMsg = ite.next();
				mensagem.append(emailMsg);
				if (ite.hasNext()) {
					// In the e-mail, messages are separated by a blank line, while getLog uses a
					// single newline.
					mensagem.append("\n\n");
				}
			}

			// Envia o e-mail
			DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			filaVO.setProperty("EMAIL", emailEntry.getKey());
			filaVO.setProperty("CODCON", BigDecimal.ZERO);
			filaVO.setProperty("CODMSG", null);
			filaVO.setProperty("STATUS", "Pendente");
			filaVO.setProperty("TIPOENVIO", "E");
			// The queue entry allows at most 3 send attempts.
			filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
			filaVO.setProperty("ASSUNTO", "Junção de pedidos de Venda e Troca");
			filaVO.setProperty("TIPODOC", "B");
			// The round trip through ISO-8859-1 replaces characters outside that charset with '?'.
			filaVO.setProperty("MENSAGEM", new String(mensagem.toString().getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
			dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		}
	}

	/**
	 * Returns only the messages stored under the configured address (or SEM_EMAIL when it is
	 * empty), or null if there are none.
	 */
	public String getLog() {
		// Monta a mensagem conforme o e-mail contido na chave
		Collection<String> mensagens = mensagensPorEmail.get(StringUtils.getEmptyAsNull(email) == null ? SEM_EMAIL : email);

		if (mensagens == null) {
			return null;
		}

		StringBuffer mensagem = new StringBuffer();
		Iterator<String> ite = mensagens.iterator();
		while (ite.hasNext()) {
			String emailMsg = ite.next();
			mensagem.append(emailMsg);
			if (ite.hasNext()) {
				mensagem.append("\n");
			}
		}

		return mensagem.toString();
	}

	/**
	 * Sets fixed defaults for a new item; CODUSU falls back to zero when the current user cannot
	 * be read.
	 */
	private void inicializaItemNota(DynamicVO newIteVO) {
		newIteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
		newIteVO.setProperty("USOPROD", "D");
		newIteVO.setProperty("CODCFO", BigDecimal.ZERO);
		newIteVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
		newIteVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
		newIteVO.setProperty("BASEIPI", BigDecimal.ZERO);
		newIteVO.setProperty("VLRIPI", BigDecimal.ZERO);
		newIteVO.setProperty("BASEICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRICMS", BigDecimal.ZERO);
		newIteVO.setProperty("VLRDESC", BigDecimal.ZERO);
		newIteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
		newIteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
		newIteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		newIteVO.setProperty("RESERVA", "N");
		newIteVO.setProperty("STATUSNOTA", "A");
		try {
			newIteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
			newIteVO.setProperty("CODUSU", BigDecimal.ZERO);
		}
		newIteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	}

	public int getDiasBuscarPedidos() {
		return diasBuscarPedidos;
	}

	public void setDiasBuscarPedidos(int diasBuscarPedidos) {
		this.diasBuscarPedidos = diasBuscarPedidos;
	}

	public BigDecimal getTopPedVenda() {
		return topPedVenda;
	}

	public void setTopPedVenda(BigDecimal topPedVenda) {
		this.topPedVenda = topPedVenda;
	}

	public BigDecimal getTopPedTroca() {
		return topPedTroca;
	}

	public void setTopPedTroca(BigDecimal topPedTroca) {
		this.topPedTroca = topPedTroca;
	}

	public BigDecimal getPercDescTroca() {
		return percMaxDescTroca;
	}

	public void setPercMaxDescTroca(BigDecimal percMaxDescTroca) {
		this.percMaxDescTroca = percMaxDescTroca;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
