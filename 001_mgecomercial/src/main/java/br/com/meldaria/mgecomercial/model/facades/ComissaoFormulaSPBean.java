/*
 * Service entry points that compute or recompute commissions for a chosen set of notes. Both
 * public methods read the "params" element of the request and hand it to buildComissaoHelper2,
 * which validates the vendor types and note numbers and configures a ComissaoFormulaHelper. They
 * then drive that helper inside a Jape session opened for the call. Any failure, including a
 * validation error, is rethrown through MGEModelException.throwMe, and the session is closed in
 * finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper;
import br.com.meldaria.modelcore.comercial.comissao.ComissaoFormulaHelper.TipoVendedor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Classe ComissaoFormulaSPBean tem por responsabilidade receber as chamadas das camadas de cliente e repasse
 * ao helper de Comissão a execução das ações.
 */
public class ComissaoFormulaSPBean implements SessionBean {

	public static final BigDecimal _100 = BigDecimal.valueOf(100d);

	private SessionContext context;

	public void calcularComissao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The session is marked as not subject to timeout, since the whole calculation runs
			// inside this one session.
			hnd.setCanTimeout(false);

			Element params = ctx.getRequestBody().getChild("params");
			// Validation happens while the helper is built, so a bad vendor combination or an
			// empty note list fails before any calculation starts.
			ComissaoFormulaHelper helper = this.buildComissaoHelper2(params);
			helper.calcularComissoes();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void recalcularComissao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			Element params = ctx.getRequestBody().getChild("params");
			// The flag only checks that at least one zerarComissoes child exists; its text is
			// never read, so even an empty element turns zeroing on.
			boolean zerarNotas = params.getChildren("zerarComissoes").size() > 0;
			ComissaoFormulaHelper helper = this.buildComissaoHelper2(params);
			// Order matters: calculated commissions are removed first, then note commissions are
			// optionally zeroed, and only then recalculated; because the helper is built before
			// this, invalid parameters abort before anything is removed.
			helper.removeComissoesCalculadas();
			if (zerarNotas) {
				helper.zerarComissoesNaNota();
			}
			helper.calcularComissoes();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ComissaoFormulaHelper buildComissaoHelper2(Element params) {
		Collection<Element> tipoVendedorElCol = params.getChildren("vendedor");
        Collection<TipoVendedor> tipoVendedorCol = new ArrayList();
        for (Iterator iterator = tipoVendedorElCol.iterator(); iterator.hasNext();) {
        	Element e = (Element) iterator.next();
        	tipoVendedorCol.add(TipoVendedor.valueOf(e.getText()));	
        }
        
        // Four groups are formed: note and partner types, item types, commission-entry vendor and
        // result-center vendor. Note and partner types may be mixed with each other, but each of
        // the other three groups must stand alone; for example VENDEDOR_ITEM sent with
        // VENDEDOR_NOTA fails with COM_E00613. An empty vendor list passes all three checks.
        boolean vendNotaParc = tipoVendedorCol.contains(TipoVendedor.ASSESSOR_PARCEIRO) || 
            tipoVendedorCol.contains(TipoVendedor.VENDEDOR_PARCEIRO) ||
            tipoVendedorCol.contains(TipoVendedor.VENDEDOR_NOTA);
        boolean vendExecItens = tipoVendedorCol.contains(TipoVendedor.VENDEDOR_ITEM) ||
            tipoVendedorCol.contains(TipoVendedor.EXECUTANTE_ITEM);
        boolean lancamentoComissao = tipoVendedorCol.contains(TipoVendedor.VENDEDOR_LANCAMENTO_COMISSAO);
        boolean vendedorCentRes = tipoVendedorCol.contains(TipoVendedor.VENDEDOR_CENTRO_RESULTADO);

        if (vendExecItens && (vendNotaParc || lancamentoComissao || vendedorCentRes))
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00613",
                new IllegalArgumentException("'Vendedor/Executante dos itens' não pode ser combinado com outros vendedores!"));
        if (lancamentoComissao && (vendNotaParc || vendExecItens || vendedorCentRes))
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00614",
                new IllegalArgumentException("'Vend. do lanç. de comissão' não pode ser combinado com outros vendedores!"));
        if (vendedorCentRes && (vendNotaParc || vendExecItens || lancamentoComissao))
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00615",
                new IllegalArgumentException("'Vendedor do Centro de Resultado' não pode ser combinado com outros vendedores!"));

        Timestamp dataInicial = XMLUtils.getContentChildAsTimeStamp(params, "dataInicio");
        Timestamp dataFinal = XMLUtils.getContentChildAsTimeStamp(params, "dataFinal");

        Collection<Element> nunotaElCol = params.getChildren("nunota");
        // TreeSet sorts the note numbers and drops duplicates, so a note sent twice is passed to
        // the helper once.
        Set<BigDecimal> numerosNotas = new TreeSet<BigDecimal>();
        for (Iterator iterator = nunotaElCol.iterator(); iterator.hasNext();) {
        	Element e = (Element) iterator.next();
        	numerosNotas.add(XMLUtils.getContentAsBigDecimal(e));	
        }
        // Checked after the vendor rules, so a vendor conflict is reported first even when no note
        // was sent.
        if (numerosNotas.size() < 1)
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "COM_E00616",
                new IllegalArgumentException("Você deve selecionar ao menos uma nota!"));

        ComissaoFormulaHelper helper = new ComissaoFormulaHelper();
        helper.setTiposVendedores(tipoVendedorCol);
        helper.setPeriodo(dataInicial, dataFinal);
        helper.setNotas(numerosNotas);
        helper.setCampoReferencia(XMLUtils.getAttributeAsString(params, "campoReferencia"));
        helper.setTipoProduto(XMLUtils.getAttributeAsString(params, "tipoProduto"));

        //obtém as fórmulas de premiação enviadas como parâmetro ...
        List<BigDecimal> codigosFormulasPremiacoes = new ArrayList<BigDecimal>();
        // The formulas element is optional; when it is absent addAllFormulasPremiacoes is never
        // called, and when present each formula child's text is parsed as a BigDecimal code.
        Element formulasPremiacoesElement = params.getChild("formulasPremiacoes");
        
        if (formulasPremiacoesElement != null){
            Collection<Element> formulasElementCollection = formulasPremiacoesElement.getChildren("formula");
    
            //itera as fórmulas...
            for (Element formulaElement : formulasElementCollection) {
                codigosFormulasPremiacoes.add(BigDecimalUtil.valueOf(formulaElement.getText()));
            }
        
            //Adiciona as fórmulas ao helper...
            helper.addAllFormulasPremiacoes(codigosFormulasPremiacoes);
        }

        return helper;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// DO NOTHING

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// DO NOTHING

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// DO NOTHING

	}

}
