package br.com.meldaria.mgecomercial.model.facades;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.carrinho.CarrinhoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean for the product lookup services. Among its entry points are loading the
 * saved panel layout, building a fake note number, and forwarding cart operations (adding
 * products, editing the cart, validating and checking stock, price, alternative products
 * and linked sales) to CarrinhoHelper inside an opened session.
 */
public class ConsultaProdutosSPBean implements SessionBean {

	/**
	 * Metodo usado para carregar o layout salvo do painel de consulta de produto.
	 * Usa a configuracao do usuario logado e, se nao existir, a configuracao padrao (usuario 0).
	 * 
	 * @throws MGEModelException
	 */
	public void getLayoutPaineis(ServiceContext ctx) throws MGEModelException {
		// The handle stays null if open() throws, so the finally block closes whatever was opened
		// and nothing more.
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();
			Element configXML = requestBody.getChild("config");
			String chave = XMLUtils.getAttributeAsString(configXML, "chave");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
						"ConfiguracaoRecurso", new Object[] { chave, "T", userID });
				// CONFIG is read as a char array and parsed as XML; the root is detached so it can
				// be attached to the response body, since a JDOM element cannot have two parents.
				Document doc = XMLUtils
						.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
				Element root = doc.detachRootElement();
				ctx.getBodyElement().addContent(root);
			} catch (Exception e) {
				// Only a missing record (PersistenceException or FinderException) triggers the
				// fallback to the default layout of user 0; any other failure of the first lookup
				// is swallowed here and the body is left empty.
				if ((e instanceof PersistenceException) || (e instanceof FinderException)) {
					// The key is (chave, "T", userID); only the user part changes for the fallback
					// lookup.
					userID = BigDecimal.ZERO;
					try {
						DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
								"ConfiguracaoRecurso", new Object[] { chave, "T", userID });
						Document doc = XMLUtils
								.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));
						Element root = doc.detachRootElement();
						ctx.getBodyElement().addContent(root);
					} catch (PersistenceException ignored) {
					} catch (FinderException ignored) {
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void gerarNuNotaFake(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject json = new JsonObject();

			// The fake number is the logged user's id negated, e.g. user 42 gives -42, so it
			// cannot collide with a positive real note number and each user gets a distinct one.
			BigDecimal nuNotaFake = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// User 0 would give -0, so 99999 is used instead, giving -99999; only intValue() is
			// compared, so a fractional id below 1 also falls here.
			if ((nuNotaFake.intValue() == 0)) {
				nuNotaFake = new BigDecimal(99999);
			}
			json.addProperty("nuNotaFake", nuNotaFake.negate());

			ctx.setJsonResponse(json);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00725", new MGEModelException(e));
		}
	}

	public void addVariosProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The empty JSON response is set before the helper runs so the helper has an object to
			// fill; if the helper throws, the error is registered and rethrown as
			// MGEModelException.
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			// The helper gets this bean so it can call back into it while the session opened above
			// is still active.
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addVariosProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			// Each entry point registers its failures under its own error code, so the code
			// identifies which cart operation failed.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00726", new MGEModelException(e));
		} finally {
			// The session is closed even on failure, so the helper's work never outlives this
			// call.
			JapeSession.close(hnd);
		}
	}

	public void onEditEndCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.onEditEnd(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00727", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00728", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void validateBeforeAddProdutosNoCarrinho(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.validateBeforeAddProdutosNoCarrinho(ctx);

		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00729", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerEstoque(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerEstoque(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00730", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerProdAlt(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerProdAlt(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00731", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void addProdutoHandlerVendaCasada(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerVendaCasada(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00732", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void addProdutoHandlerPreco(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ctx.setJsonResponse(new JsonObject());
			CarrinhoHelper carrinhoHelper = new CarrinhoHelper();
			carrinhoHelper.setConsultaProdutosSP(this);
			carrinhoHelper.addProdutoHandlerPreco(ctx);
		} catch (Throwable e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00733", new MGEModelException(e));
		} finally {
			JapeSession.close(hnd);
		}
	}


}
