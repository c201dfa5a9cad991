/*
 * Exposes simplified goal settings and saves goal values, delegating the data work to
 * MetaSimplificadaHelper. One method reads the configuration for the type codes "V", "G" and "P"
 * and returns each as code and description. The other turns the metas request element into a flat
 * list of monthly goal items and hands it to the helper. Both open a JapeSession, close it in
 * finally, and roll the transaction back through SPBeanUtils using the stored context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgecomercial.model.facades.helpper.MetaSimplificadaHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class MetaSimplificadaSPBean implements SessionBean {

	private static final long serialVersionUID = -4410756300426675145L;

	/**
	 * Stored by setSessionContext and passed to SPBeanUtils, so a failing call can mark the
	 * container transaction for rollback.
	 */
	private SessionContext context;
	
	/**
	 * Response shape: configuracoes holding vendedor, grupoProduto and produto in that order, each
	 * carrying codigo and descricao attributes from the matching configuration.
	 */
	public void getConfiguracoesMetaSimplificadas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try{
			hnd = JapeSession.open();
			MetaSimplificadaHelper helper = new MetaSimplificadaHelper();
			
			Element configuracoes = new Element("configuracoes");
			
			DynamicVO configVendedorVO = helper.getConfiguracaoMetaSimplificada("V");
			Element vendedor = buildConfigElement("vendedor", configVendedorVO);
			configuracoes.addContent(vendedor);
			
			
			DynamicVO configGrupoProdVO = helper.getConfiguracaoMetaSimplificada("G");
			Element grupoProduto 		= buildConfigElement("grupoProduto", configGrupoProdVO);
			configuracoes.addContent(grupoProduto);
			
			
			DynamicVO configProdutoVO = helper.getConfiguracaoMetaSimplificada("P");
			Element produto 		  = buildConfigElement("produto", configProdutoVO);
			configuracoes.addContent(produto);
			
			ctx.getBodyElement().addContent(configuracoes);
		}catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	public void incluirMetas(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		
		try{
			hnd = JapeSession.open();
			
			Element metas = ctx.getRequestBody().getChild("metas");
			
			// tipoMeta, tipoValor and codigoMeta are required attributes of metas; codigoMeta is
			// read again inside buildListaMetas and stamped on every item.
			String tipoMeta = XMLUtils.getRequiredAttributeAsString(metas, "tipoMeta");
			String tipoValor = XMLUtils.getRequiredAttributeAsString(metas, "tipoValor");
			BigDecimal codigoMeta = XMLUtils.getRequiredAttributeAsBigDecimal(metas, "codigoMeta");
			
			List<MetaSimplificadaHelper.MetaSimplificada> listaMetas = buildListaMetas(metas);
			
			MetaSimplificadaHelper helper = new MetaSimplificadaHelper();
			helper.incluirMetaSimplificadas(listaMetas, tipoMeta, tipoValor, codigoMeta);
		}catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	
	
	/**
	 * Builds one item per meta child of every entidade, so two entidades with twelve metas each
	 * give 24 items, and an entidade without metas adds none. Each item gets the shared
	 * codigoMeta, its entidade's codigo, and a reference date built from day 1, mes and the shared
	 * ano; for example, mes 3 with ano 2024 gives the first day of month 3 of 2024.
	 */
	private List<MetaSimplificadaHelper.MetaSimplificada> buildListaMetas(Element metas) throws Exception {
		BigDecimal codigoMeta = XMLUtils.getRequiredAttributeAsBigDecimal(metas, "codigoMeta");
		int ano = XMLUtils.getRequiredAttributeAsBigDecimal(metas, "ano").intValue();
		
		List<Element> entidades = metas.getChildren("entidade");
		
		List<MetaSimplificadaHelper.MetaSimplificada> listaMetasVendedor = new ArrayList<MetaSimplificadaHelper.MetaSimplificada>();
		
		for(Element e : entidades){
			List<Element> listaMetas = e.getChildren("meta");
			
			BigDecimal codigo = XMLUtils.getRequiredAttributeAsBigDecimal(e, "codigo");
			
			for(Element meta : listaMetas){
				MetaSimplificadaHelper.MetaSimplificada itemMeta = new MetaSimplificadaHelper.MetaSimplificada();
				itemMeta.setCodigoMeta(codigoMeta);
				itemMeta.setCodigoEntidade(codigo);
				
				int mes = XMLUtils.getRequiredAttributeAsBigDecimal(meta, "mes").intValue();
				itemMeta.setReferencia(TimeUtils.buildData(1, mes, ano));
				
				BigDecimal porcentagem = XMLUtils.getRequiredAttributeAsBigDecimal(meta, "porcentagem");
				itemMeta.setPorcentagem(porcentagem);
				
				BigDecimal valor = XMLUtils.getRequiredAttributeAsBigDecimal(meta, "valor");
				itemMeta.setValor(valor);
				
				listaMetasVendedor.add(itemMeta);
			}
		}
		
		return listaMetasVendedor;
	}

	/**
	 * Copies CODMETA and DESCRMETA from the configuration into the codigo and descricao attributes
	 * of a new element with the given name.
	 */
	private Element buildConfigElement(String name, DynamicVO configVO) throws Exception {
		Element config = new Element(name);
		
		XMLUtils.setAttibuteValue(config, "codigo", 	 configVO.asBigDecimal("CODMETA"));
		XMLUtils.setAttibuteValue(config, "descricao", configVO.asString("DESCRMETA"));			
		
		return config;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
