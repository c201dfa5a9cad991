package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.snkpixclient.PIXService;
import br.com.meldaria.snkpixclient.dto.Calendario;
import br.com.meldaria.snkpixclient.dto.Cobranca;
import br.com.meldaria.snkpixclient.dto.Pagador;
import br.com.meldaria.snkpixclient.dto.PagamentoPix;
import br.com.meldaria.snkpixclient.dto.QRCodePIX;
import br.com.meldaria.snkpixclient.dto.Transacao;
import br.com.meldaria.snkpixclient.dto.Valor;
import br.com.meldaria.snkpixclient.enums.Banco;
import br.com.meldaria.snkpixclient.enums.StatusCobranca;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.ejb.SessionBean;
import org.jdom.Element;

/**
 * Session bean whose service methods read their input from the "params" child of the request body
 * and append a result element to the response body.
 */
public class CheckoutProdutoSPBean implements SessionBean {
	
	/**
	 * Registers a PIX charge of VLRDESDOB for the partner, using the company's PIX settings. It
	 * answers with the QR code image in base64 and the charge txid.
	 */
	public void createCobrancaPIX(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// A SQLException while opening the session is only printed, and the method goes on
			// with the queries.
			try {
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
			BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODPARC");
			BigDecimal vlrDesdob = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "VLRDESDOB");
			
			NativeSql sqlDadosPix = null;
			ResultSet rsetDadosPix = null;
			
			sqlDadosPix = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosPixByCodEmp.sql");
			sqlDadosPix.setNamedParameter("CODEMP", codEmp);
			rsetDadosPix = sqlDadosPix.executeQuery();
			
			String clientIdPix = null;
			String clientSecretPix = null;
			String apiKeyPix = null;
			Integer bancoPix = null;
			Banco banco = null;
			String chavePix = null;
			String urlPix = null;
			
			// When several rows come back, the last row's values win. When none do, every setting
			// stays null.
			while(rsetDadosPix.next()) {
				urlPix = rsetDadosPix.getString("URLPIX");
				chavePix = rsetDadosPix.getString("CHAVEPIX");
				clientIdPix = rsetDadosPix.getString("CLIENTIDPIX");
				clientSecretPix = rsetDadosPix.getString("CLIENTSECRETPIX");
				apiKeyPix = rsetDadosPix.getString("APIKEYPIX");
				bancoPix = rsetDadosPix.getInt("BANCOPIX");

				if(urlPix == null || chavePix == null || clientIdPix == null || clientSecretPix == null || apiKeyPix == null || bancoPix == null) {
					throw (PersistenceException) SKError.registry(null, urlPix, new PersistenceException("Configura\u00e7\u00f5es do pix n\u00e3o informada no cadastro da empresa."));
				}
				
				if (!urlPix.startsWith("http://") && !urlPix.startsWith("https://")) {
					urlPix = "https://".concat(urlPix);
				}  
			}
			
			NativeSql sqlDadosParceiro = null;
			ResultSet rsetDadosParceiro = null;
			
			sqlDadosParceiro = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosParceiro.sql");
			sqlDadosParceiro.setNamedParameter("CODPARC", codParc);
			rsetDadosParceiro = sqlDadosParceiro.executeQuery();
			
			String nomeParc = null;
			String cgcCpf = null;
			String tipPessoa = null;
			
			while(rsetDadosParceiro.next()) {
				nomeParc = rsetDadosParceiro.getString("NOMEPARC");
				cgcCpf = rsetDadosParceiro.getString("CGC_CPF");
				tipPessoa = rsetDadosParceiro.getString("TIPPESSOA");
			}
			
			// Only bank codes 1 and 341 are mapped. Any other code leaves banco null when it is
			// passed to PIXService.
			if (bancoPix == 1) {
				banco = Banco.BANCO_DO_BRASIL; 
			}else if(bancoPix == 341) { 
				banco = Banco.ITAU; 
			}
			
			PIXService pixService  = new PIXService(					
					urlPix, 
					banco, //Identifica o banco ao qual a chave pix se aplica: Banco do Brasil ou Itau;
					chavePix, //Chave pix relacionada a um tipo de conta bancária;
					clientIdPix,
					clientSecretPix,
					apiKeyPix //Token de autenticação
					);
			
			Transacao transacaoPixRetorno = null;
			// "J" registers a CNPJ charge and "F" a CPF charge. Any other person type yields no
			// transaction, and no response element is added.
			if(!tipPessoa.isEmpty() && tipPessoa.equals("J")) {
				transacaoPixRetorno = pixService.registrarCobrancaCnpj(null, null, vlrDesdob,"teste pix pessoa juridica");
			}else if(!tipPessoa.isEmpty() && tipPessoa.equals("F")){
				transacaoPixRetorno = pixService.registrarCobrancaCpf(null, 	null, vlrDesdob, "teste pix pessoa fisica");
			}


			if (transacaoPixRetorno!=null) {
				Element response = new Element("response");
				
				XMLUtils.addContentElement(response, "qrcodebase64", transacaoPixRetorno.getQrCodePIX().getImagem_base64());
				XMLUtils.addContentElement(response, "pixTxId", transacaoPixRetorno.getCobranca().getTxid());
				
				ctx.getBodyElement().addContent(response);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closed in reverse order of opening, and on both success and failure.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Queries the status of the PIX charge PIXTXID with the company's settings and returns the
	 * charge, payment, payer, receipt and QR code data. Once the charge is concluded, the linked
	 * financial record is marked as received.
	 */
	public void getCobrancaPIX(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		JdbcWrapper jdbc = null;
		
		try {
			try {
				hnd = JapeSession.open();
				dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				// As in createCobrancaPIX, a SQLException here is printed and execution continues.
				jdbc.openSession();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			BigDecimal codEmp = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody().getChild("params"), "CODEMP");
			String pixTxId = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody().getChild("params"), "PIXTXID");
			
			NativeSql sqlDadosPix = null;
			ResultSet rsetDadosPix = null;
			
			sqlDadosPix = new NativeSql(jdbc, CheckoutProdutoSPBean.class, "CheckoutProdutoSPBean_getDadosPixByCodEmp.sql");
			sqlDadosPix.setNamedParameter("CODEMP", codEmp);
			rsetDadosPix = sqlDadosPix.executeQuery();
			 
			NativeSql sqlTgfPix = null;
			ResultSet rsetTgfPix = null;
			
			sqlTgfPix = new NativeSql(jdbc);
			sqlTgfPix.appendSql("SELECT NUFIN FROM TGFPIX WHERE IDTRANSACAO = :pixTxId");
			sqlTgfPix.setNamedParameter("pixTxId", pixTxId);
			rsetTgfPix = sqlTgfPix.executeQuery();
			
			String nuFin = null;
			
			// NUFIN stays null when no TGFPIX row has this txid. That skips the receipt update
			// further down.
			while(rsetTgfPix.next()) {
				nuFin = rsetTgfPix.getString("NUFIN");
			}
			
			String clientIdPix = null;
			String clientSecretPix = null;
			String apiKeyPix = null;
			Integer bancoPix = null;
			Banco banco = null;
			String chavePix = null;
			String urlPix = null;
			
			while(rsetDadosPix.next()) {
				chavePix = rsetDadosPix.getString("CHAVEPIX");
				urlPix = rsetDadosPix.getString("URLPIX");
				clientIdPix = rsetDadosPix.getString("CLIENTIDPIX");
				clientSecretPix = rsetDadosPix.getString("CLIENTSECRETPIX");
				apiKeyPix = rsetDadosPix.getString("APIKEYPIX");
				bancoPix = rsetDadosPix.getInt("BANCOPIX");
			}
			
			if (!urlPix.startsWith("http://") && !urlPix.startsWith("https://")) {
				urlPix = "https://".concat(urlPix);
			}
			
			if (bancoPix == 1) {
				banco = Banco.BANCO_DO_BRASIL;
			}else if (bancoPix == 341) {
				banco = Banco.ITAU;
			}
			
			PIXService pixService  = new PIXService(
					urlPix, // IP fixo ou domínio da api PIX;
					banco, //Identifica o banco ao qual a chave pix se aplica: Banco do Brasil ou Itau;
					chavePix, //Chave pix relacionada a um tipo de conta bancária;
					clientIdPix,
					clientSecretPix,
					apiKeyPix //Token de autenticação
					);
			
			Transacao transacaoPixRetorno = null;
				transacaoPixRetorno = pixService.consultaStatusTransacao(pixTxId);
			
			if (transacaoPixRetorno!=null) {
				Element response = new Element("response");
							
				Element cobranca = new Element("cobranca");
				Cobranca cobrancaPix = transacaoPixRetorno.getCobranca();
				
				XMLUtils.addContentElement(cobranca, "chave", cobrancaPix.getChave());
				XMLUtils.addContentElement(cobranca, "txid", cobrancaPix.getTxid());
				XMLUtils.addContentElement(cobranca, "revisao", cobrancaPix.getRevisao());
				XMLUtils.addContentElement(cobranca, "location", cobrancaPix.getLocation());
				XMLUtils.addContentElement(cobranca, "status", cobrancaPix.getStatus());
								
				Valor valorCobrancaPix = cobrancaPix.getValor();
				Element valor = new Element("valor");
				
				XMLUtils.addContentElement(valor, "original", valorCobrancaPix.getOriginal());
				XMLUtils.addContentElement(valor, "juros", valorCobrancaPix.getJuros());
				XMLUtils.addContentElement(valor, "multa", valorCobrancaPix.getMulta());
				XMLUtils.addContentElement(valor, "desconto", valorCobrancaPix.getDesconto());
				XMLUtils.addContentElement(valor, "porcentagemJuros", valorCobrancaPix.getPorcentagemJuros());
				XMLUtils.addContentElement(valor, "porcentagemDesconto", valorCobrancaPix.getPorcentagemDesconto());
				
				cobranca.addContent(valor);

				Calendario calendarioPix = cobrancaPix.getCalendario();
				Element calendario = new Element("calendario");
				
				XMLUtils.addContentElement(calendario, "criacao", calendarioPix.getCriacao());
				XMLUtils.addContentElement(calendario, "expiracao", calendarioPix.getExpiracao());
				
				cobranca.addContent(calendario);
				
				XMLUtils.addContentElement(cobranca, "solicitacaoPagador", cobrancaPix.getSolicitacaoPagador());
				
				PagamentoPix pagamentoPix = cobrancaPix.getPagamento();
				Element pagamento = new Element("pagamento");
				
				XMLUtils.addContentElement(pagamento, "endToEndId", pagamentoPix.getEndToEndId());
				XMLUtils.addContentElement(pagamento, "txId", pagamentoPix.getTxId());
				XMLUtils.addContentElement(pagamento, "valor", pagamentoPix.getValor());
				XMLUtils.addContentElement(pagamento, "horario", pagamentoPix.getHorario());
								
				Pagador pagadorPix = pagamentoPix.getPagador();
				Element pagador = new Element("pagador");
				
				XMLUtils.addContentElement(pagador, "nome", pagadorPix.getNome());
				XMLUtils.addContentElement(pagador, "cpf", pagadorPix.getCpf());
				XMLUtils.addContentElement(pagador, "cnpj", pagadorPix.getCnpj());
				
				pagamento.addContent(pagador);
				
				cobranca.addContent(pagamento);
				
				response.addContent(cobranca);
				
				XMLUtils.addContentElement(response, "comprovante", transacaoPixRetorno.getComprovante());
				
				QRCodePIX qrCodePix = transacaoPixRetorno.getQrCodePIX();
				Element qrCode = new Element("qrCode");
				
				XMLUtils.addContentElement(qrCode, "pix_link", qrCodePix.getPix_link());
				XMLUtils.addContentElement(qrCode, "emv", qrCodePix.getEmv());
				XMLUtils.addContentElement(qrCode, "imagem_base64", qrCodePix.getImagem_base64());

				Boolean pixConcluido = cobrancaPix.getStatus().equals(StatusCobranca.CONCLUIDA);
				
				// The Financeiro record is marked RECEBIDO = "S" only when a TGFPIX row exists for
				// the txid and the charge is CONCLUIDA. Calling again after that sets the same
				// value.
				if(nuFin != null && pixConcluido ) {
					PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
					DynamicVO financeiroRecebimento = (DynamicVO)entity.getValueObject();
					financeiroRecebimento.setProperty("RECEBIDO", "S");
					entity.setValueObject((EntityVO)financeiroRecebimento);
				}
						
				// The qrCode element is added after cobranca and comprovante, which fixes the
				// child order in the response.
				response.addContent(qrCode);
				
				ctx.getBodyElement().addContent(response);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists orders for the DAV screen, optionally filtered by BUSCA on partner name, seller
	 * nickname or note number.
	 */
	public void getPedidosDav(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			String busca = XMLUtils.getAttributeAsString(ctx.getRequestBody().getChild("params"), "BUSCA");
			String ParamComple = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mgecore.busca.pedido.pdv"));
			
			NativeSql sql = null;
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT PAR.NOMEPARC, PAR.CGC_CPF ,VEN.APELIDO ,CAB.CODEMP ,CAB.NUNOTA  ,CAB.NUMNOTA ,CAB.SERIENOTA ,CAB.CODTIPVENDA, ");
			sql.appendSql(" CAB.DTNEG ,CAB.VLRNOTA ,CAB.VLRDESCTOT ,CAB.CODPARC ,CAB.CODVEND ,CAB.NOTASCF ,CAB.APROVADO ,CAB.TIPMOV ");
			sql.appendSql(" FROM TGFCAB CAB, TGFTOP TPO, TGFPAR PAR, TGFVEN VEN ");
			sql.appendSql(" WHERE COALESCE(CAB.FINALIZADOFOX,'N')='N' AND CAB.CODVEND = VEN.CODVEND AND CAB.CODPARC = PAR.CODPARC ");
			// Joins the TOP version whose DHALTER matches the note's DHTIPOPER, so each note meets
			// only one TOP row.
			sql.appendSql(" AND CAB.CODTIPOPER = TPO.CODTIPOPER AND TPO.DHALTER = CAB.DHTIPOPER ");
			// Keeps released, still-pending orders (TIPMOV P) and approved sales of series PV
			// (TIPMOV V).
			sql.appendSql(" AND ((CAB.TIPMOV = 'P' AND STATUSNOTA = 'L' AND CAB.PENDENTE <> 'N') OR (CAB.TIPMOV = 'V' AND SERIENOTA = 'PV' AND APROVADO = 'S')) ");
			sql.appendSql(" AND (\t(\tlower(PAR.NOMEPARC) LIKE concatstr(concatstr('%', :BUSCA),'%') OR \tlower(VEN.APELIDO) LIKE concatstr(concatstr('%', :BUSCA),'%') ");
			// The ":BUSCA IS NULL" branch makes the text filter optional, so a missing BUSCA
			// attribute lists every matching order.
			sql.appendSql(" OR \tCAB.NUNOTA LIKE concatstr(concatstr('%', :BUSCA),'%') )\tOR :BUSCA IS NULL ) ");
			// Leaves out notes whose operation type requires a conference that is not finished:
			// not released with no conference status, released with no conference status, or
			// released with a status other than F.
			sql.appendSql(" AND CAB.NUNOTA NOT IN (SELECT DISTINCT CAB.NUNOTA FROM TGFCAB CAB ");
			sql.appendSql(" INNER JOIN TGFTOP TPR ON CAB.CODTIPOPER = TPR.CODTIPOPER LEFT JOIN TGFCON2 CON ON CAB.NUCONFATUAL = CON.NUCONF ");
			sql.appendSql(" WHERE (TPR.EXIGECONF = 'S' AND COALESCE(CAB.LIBCONF, 'N')='N' AND COALESCE(CON.STATUS, '')='') ");
			sql.appendSql(" OR ( TPR.EXIGECONF = 'S' AND CAB.LIBCONF = 'S' AND COALESCE(CON.STATUS, '')='') ");
			sql.appendSql(" OR ( TPR.EXIGECONF = 'S' AND CAB.LIBCONF = 'S' AND CON.STATUS <> 'F')) ");

			// The value of mgecore.busca.pedido.pdv is appended as-is as one more AND condition.
			// When it is empty or unset, no extra filter is added.
			if(!ParamComple.equals("")) {
				sql.appendSql(" AND "+ ParamComple );
			}
			
			// Newest negotiation date first; ties are ordered by higher NUNOTA first.
			sql.appendSql(" ORDER BY CAB.DTNEG DESC, CAB.NUNOTA DESC  ");
			
			// Trimmed and lower-cased to match the lower() applied to NOMEPARC and APELIDO. For
			// example, " Silva " is searched as "silva". NUNOTA is matched without case folding.
			sql.setNamedParameter("BUSCA", (busca!=null?busca.trim().toLowerCase():null) );
			
			Element pedidos = new Element("pedidos");
			
			ResultSet rset = sql.executeQuery();			
			// Day/month/year with a 24-hour clock and seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			while(rset.next()) {
				Element pedido = new Element("pedido");
				XMLUtils.addContentElement(pedido,"NOMEPARC",rset.getString("NOMEPARC"));
				XMLUtils.addContentElement(pedido,"CGC_CPF",rset.getString("CGC_CPF"));
				XMLUtils.addContentElement(pedido,"APELIDO",rset.getString("APELIDO"));
				XMLUtils.addContentElement(pedido,"CODEMP",rset.getBigDecimal("CODEMP"));
				XMLUtils.addContentElement(pedido,"NUNOTA",rset.getBigDecimal("NUNOTA"));
				XMLUtils.addContentElement(pedido,"NUMNOTA",rset.getBigDecimal("NUMNOTA"));
				XMLUtils.addContentElement(pedido,"SERIENOTA",rset.getString("SERIENOTA"));
				XMLUtils.addContentElement(pedido,"CODTIPVENDA",rset.getBigDecimal("CODTIPVENDA"));
				XMLUtils.addContentElement(pedido,"DTNEG",sdf.format(new Date(rset.getTimestamp("DTNEG").getTime())));				
				// setScale(2) is called without a rounding mode. 12.5 becomes 12.50, but a value
				// such as 12.345 makes setScale throw ArithmeticException, which fails the whole
				// listing.
				XMLUtils.addContentElement(pedido,"VLRNOTA",rset.getBigDecimal("VLRNOTA").setScale(2));
				XMLUtils.addContentElement(pedido,"VLRDESCTOT",rset.getBigDecimal("VLRDESCTOT").setScale(2));
				XMLUtils.addContentElement(pedido,"CODPARC",rset.getBigDecimal("CODPARC"));
				XMLUtils.addContentElement(pedido,"CODVEND",rset.getBigDecimal("CODVEND"));
				XMLUtils.addContentElement(pedido,"NOTASCF",rset.getString("NOTASCF"));
				XMLUtils.addContentElement(pedido,"APROVADO",rset.getString("APROVADO"));
				XMLUtils.addContentElement(pedido,"TIPMOV",rset.getString("TIPMOV"));
				
				pedidos.addContent(pedido);
			}

			ctx.getBodyElement().addContent(pedidos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
}
