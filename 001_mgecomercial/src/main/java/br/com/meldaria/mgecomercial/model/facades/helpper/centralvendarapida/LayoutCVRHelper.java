/*
 * Creates and reads the stored screen layouts and settings of the quick-sale screen. insertLayout
 * copies the three bundled resources of a registered model into a new LayoutVendaRapida record,
 * storing the two layouts as XML text and the configuration as JSON. The build* methods go the
 * other way: they parse a record's stored fields back into JDOM elements and fall back to the
 * bundled resources when a field is absent. buildConfigCVRFromLayout and buildConfigCVRDefault
 * turn the configuration element into a ConfigCVR of flags and field names, read through its
 * getters. The only shared state is the static MODELOS map, filled once when the class loads.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class LayoutCVRHelper {
	/**
	 * Resource names are relative, so getResourceAsStream resolves them in the package of the
	 * class passed to the loaders, here CentralVendaRapidaHelper.
	 */
	private static final String LAYOUT_CONSULTA   = "layoutConsultaCVR.xml";
	private static final String LAYOUT_CARRINHO   = "layoutCarrinhoCVR.xml";
	private static final String LAYOUT_CONFIG     = "layoutConfigCVR.xml";
	/**
	 * Maps a model name to its resource set. It is written only by the static block below and read
	 * by insertLayout, so a key must match the name passed there.
	 */
	private static final Map<String,Modelo> MODELOS = new HashMap<String, LayoutCVRHelper.Modelo>();
	
	static{
        // The only registered model; any other name makes insertLayout throw COM_E00840.
        Modelo modelo = new Modelo("PEDIDO_VENDA_PADRAO", LAYOUT_CONSULTA, LAYOUT_CARRINHO, LAYOUT_CONFIG);
        MODELOS.put(modelo.nome, modelo);
	}
	
	/**
	 * Names the three bundled resources that seed a new stored layout.
	 */
	private static class Modelo{
		private String nome;
		private String layoutConsulta;
		private String layoutCarrinho;
		private String configuracao;
		
		Modelo(String nome, String layoutConsulta, String layoutCarrinho, String configuracao){
			this.nome = nome;
			this.layoutConsulta = layoutConsulta;
			this.layoutCarrinho = layoutCarrinho;
			this.configuracao = configuracao;
		}
	}
	
	/**
	 * Creates one LayoutVendaRapida record from the model's resources and returns the NULAYOUT
	 * value read back from the same VO after createEntity. It throws COM_E00840 for an unknown
	 * model and COM_E00841 when a resource is missing.
	 */
	public static BigDecimal insertLayout(String nomeModelo, String descricao) throws Exception{
		Modelo modelo = MODELOS.get(nomeModelo);
		if(modelo == null){
			throw SKError.registry(TSLevel.ERROR, "COM_E00840", new Exception("Modelo de layout não encontrado!"));
		}
		String layoutConsulta = loadStringFromResource(CentralVendaRapidaHelper.class, modelo.layoutConsulta);
		String layoutCarrinho = loadStringFromResource(CentralVendaRapidaHelper.class, modelo.layoutCarrinho);
		String configuracao   = loadStringFromResource(CentralVendaRapidaHelper.class, modelo.configuracao);
		// The configuration is bundled as XML but stored as JSON, which is the form
		// buildConfigFromVO expects to read back.
		Element elem = stringToElement(configuracao);
		JsonObject json = Json2XMLParser.elementToJson(elem);
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = ((DynamicVO) dwfFacade.getDefaultValueObjectInstance("LayoutVendaRapida"));
		vo.setProperty("DESCRICAO", descricao);
		// New layouts are never marked as the default one.
		vo.setProperty("PADRAO", "N");
		vo.setProperty("LAYOUT", layoutConsulta.toCharArray());
		vo.setProperty("LAYOUT2", layoutCarrinho.toCharArray());
		vo.setProperty("CONFIG", json.toString().toCharArray());
		dwfFacade.createEntity("LayoutVendaRapida", (EntityVO) vo);
		
		return vo.asBigDecimal("NULAYOUT");
	}

    /**
     * Only "LAYOUT" selects the lookup layout; any other field name, null included, gets the cart
     * layout.
     */
    public static Element buildLayoutFromXML(String fieldName) throws Exception {
        String resourceName = null;
        if("LAYOUT".equals(fieldName)){
            resourceName = LAYOUT_CONSULTA;
        } else {
            resourceName = LAYOUT_CARRINHO;
        }
        String source = StringUtils.loadStringFromResource(CentralVendaRapidaHelper.class, resourceName);
        Element elem = XMLUtils.stringToElement(source);
        // Detaching frees the root from its Document, so callers can attach it to another tree.
        elem.detach();
        return elem;
    }

    /**
     * Parses the stored char[] of fieldName as XML; a null VO or a null field goes straight to the
     * bundled resource. Parse errors are printed and swallowed, leaving layoutElem null.
     */
    public static Element buildLayoutFromVO(DynamicVO layoutVO, String fieldName) throws Exception {
        char[] layout = layoutVO != null ? (char[]) layoutVO.getProperty(fieldName) : null;
        if(layout == null){return buildLayoutFromXML(fieldName);}
        Element layoutElem = null;
        try{
            SAXBuilder saxBuilder = new SAXBuilder();
            disableExternalEntities(saxBuilder);
            Document doc = saxBuilder.build(new InputSource(new CharArrayReader(layout)));
            layoutElem = doc.getRootElement();
            layoutElem.detach();
        }catch(Exception ignored){
            ignored.printStackTrace();
        }
        // Layout fields fall back to the bundled XML when the stored one is unreadable or not a "layout-nota"
        if("LAYOUT-LAYOUT2".indexOf(fieldName) > -1 && (layoutElem == null || !"layout-nota".equals(layoutElem.getName()))){
            return buildLayoutFromXML(fieldName);
        }
        return layoutElem;
    }

    /**
     * Parses the bundled configuration resource with the local stringToElement, which throws
     * COM_E00842 if the resource text is empty.
     */
    public static Element buildConfigFromXML(String fieldName) throws Exception {
        String source = StringUtils.loadStringFromResource(CentralVendaRapidaHelper.class, LAYOUT_CONFIG);
        Element elem = stringToElement(source);
        elem.detach();
        return elem;
    }

    /**
     * Stored CONFIG holds JSON text (see insertLayout), so it is parsed as JSON and rebuilt as an
     * element named "config", reversing the XML-to-JSON step done on insert. A null VO or a null
     * field uses the bundled XML instead.
     */
    public static Element buildConfigFromVO(DynamicVO layoutVO, String fieldName) throws Exception {
        char[] config = layoutVO != null ? (char[]) layoutVO.getProperty(fieldName) : null;
        if(config == null){
            return buildConfigFromXML(fieldName);
        }

        JsonObject json = JsonUtils.convertStringToJsonObject(new String(config));
        Element elem = Json2XMLParser.jsonToElement("config", json);
        elem.detach();
        return elem;
    }

    /**
     * Reads the CONFIG field of the given layout into a ConfigCVR. An empty nuLayout, or a lookup
     * that yields null, returns a blank object (null colours, false flags, zero limit, empty set).
     * This is not the bundled defaults that buildConfigCVRDefault gives.
     */
    public static ConfigCVR buildConfigCVRFromLayout(BigDecimal nuLayout) throws Exception{
        ConfigCVR configCVR = new ConfigCVR();
        if(BigDecimalUtil.isEmpty(nuLayout)){return configCVR;}
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LayoutVendaRapida", new  Object[]{nuLayout});
        if(layoutVO != null){

            Element config = buildConfigFromVO(layoutVO, "CONFIG");
            Element configGerais = XMLUtils.getChild(config, "configuracoesGerais");
            Element detalhesEstoque = XMLUtils.getChild(config, "detalhesEstoque");
            Element configCarrinho = XMLUtils.getChild(config, "configuracoesCarrinho");
            Element configItensCarrinho = XMLUtils.getChild(config, "configuracoesAddItensCarrinho");

            // A missing section leaves the list null, and the loop below is then skipped.
            List<Element> fieldsCarrinho = configItensCarrinho != null ? configItensCarrinho.getChildren() : null;

            configCVR.corPromocao = XMLUtils.getContentChildAsString(configGerais, "CORPROMOCAO");
            configCVR.corLiquidacao = XMLUtils.getContentChildAsString(configGerais, "CORLIQUIDACAO");
            // A missing value becomes zero, and intValue drops any fraction, so 25.9 becomes 25.
            configCVR.qtdMaxRegProd = BigDecimalUtil.getValueOrZero(
                    XMLUtils.getContentChildAsBigDecimal(configGerais, "QTDMAXREGPROD"))
                    .intValue();

            // Each flag is true only for the exact text "S"; "N", "s", an empty value or an absent
            // element all give false.
            configCVR.estoquePorEmpresa = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTEMP"));
            configCVR.estoquePorParceiro = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTPARC"));
            configCVR.estoquePorLocal = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTLOCAL"));
            configCVR.estoquePorControle = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTCONTROLE"));
            configCVR.estoquePorEmpresaSoma = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "CONSGRUSOMA"));
            configCVR.usaCasasDecimaisDoProduto = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "USADECCADPROD"));
            configCVR.levaEstoquePorQuantidade = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "LEVARQTDCARRINHO"));
            configCVR.estoqueDisponivelMaiorZero = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTDISMAIORZERO"));
            configCVR.estoqueMaiorZero = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTMAIORZERO"));
            configCVR.estoqueEmpresaNota = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "APENASEMPNOTA"));

            configCVR.agrupaItensSemelhantes = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "AGRUPAITENSEMELHANTE"));
            configCVR.alertaItensSemelhantes = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "ALERTARITEMSEMELHANTE"));
            configCVR.verificaAgrupamentoMinimo = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "VERIFICARAGRUPAMENTOMINIMO"));

            if(fieldsCarrinho != null){
                for(Element field : fieldsCarrinho){
                    // Children are keyed by their name attribute, and the Set keeps a repeated
                    // name only once.
                    configCVR.fieldsAddCarrinho.add(XMLUtils.getAttributeAsString(field, "name"));
                }
            }
        }
        return configCVR;
    }

    /**
     * Uses the same mapping as buildConfigCVRFromLayout, but over the bundled configuration, so a
     * new setting must be read in both places.
     */
    public static ConfigCVR buildConfigCVRDefault() throws Exception{
        ConfigCVR configCVR = new ConfigCVR();
        Element configElem = buildConfigFromXML("CONFIG");
        Element configGerais = XMLUtils.getChild(configElem, "configuracoesGerais");
        Element detalhesEstoque = XMLUtils.getChild(configElem, "detalhesEstoque");
        Element configCarrinho = XMLUtils.getChild(configElem, "configuracoesCarrinho");
        Element configItensCarrinho = XMLUtils.getChild(configElem, "configuracoesAddItensCarrinho");

        List<Element> fieldsCarrinho = configItensCarrinho != null ? configItensCarrinho.getChildren() : null;

        configCVR.corPromocao = XMLUtils.getContentChildAsString(configGerais, "CORPROMOCAO");
        configCVR.corLiquidacao = XMLUtils.getContentChildAsString(configGerais, "CORLIQUIDACAO");
        configCVR.qtdMaxRegProd = BigDecimalUtil.getValueOrZero(
                        XMLUtils.getContentChildAsBigDecimal(configGerais, "QTDMAXREGPROD"))
                        .intValue();

        configCVR.estoquePorEmpresa = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTEMP"));
        configCVR.estoquePorParceiro = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTPARC"));
        configCVR.estoquePorLocal = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTLOCAL"));
        configCVR.estoquePorControle = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTCONTROLE"));
        configCVR.estoquePorEmpresaSoma = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "CONSGRUSOMA"));
        configCVR.usaCasasDecimaisDoProduto = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "USADECCADPROD"));
        configCVR.levaEstoquePorQuantidade = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "LEVARQTDCARRINHO"));
        configCVR.estoqueDisponivelMaiorZero = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTDISMAIORZERO"));
        configCVR.estoqueMaiorZero = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTMAIORZERO"));
        configCVR.estoqueEmpresaNota = "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "APENASEMPNOTA"));

        configCVR.agrupaItensSemelhantes = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "AGRUPAITENSEMELHANTE"));
        configCVR.alertaItensSemelhantes = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "ALERTARITEMSEMELHANTE"));
        configCVR.verificaAgrupamentoMinimo = "S".equals(XMLUtils.getContentChildAsString(configCarrinho, "VERIFICARAGRUPAMENTOMINIMO"));

        if(fieldsCarrinho != null){
            for(Element field : fieldsCarrinho){
                configCVR.fieldsAddCarrinho.add(XMLUtils.getAttributeAsString(field, "name"));
            }
        }
        return configCVR;
    }

    /**
     * Maps each child element name to its text, converted by the entity's DAO to that field's
     * type. A null element gives an empty map, and a repeated child name keeps the last value.
     */
    public static Map<String, Object> buildDefaultValues(String entityName, Element elem) throws Exception {
        Map<String, Object> defaultValues = new HashMap<String, Object>();
        if(elem != null){
            EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
            for(Element child : (List<Element>) elem.getChildren()){
                String name = child.getName();
                Object value = child.getText();
                value = dao.getFieldTypedValue(value, name);
                defaultValues.put(name, value);
            }
        }
        return defaultValues;
    }

    private static DynamicVO getLayoutVO(EntityFacade dwfFacade, BigDecimal nuLayout) throws Exception {
        DynamicVO layoutVO = null;
        if(!BigDecimalUtil.isEmpty(nuLayout)) {
            try {
                layoutVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("LayoutVendaRapida", new  Object[]{nuLayout});
            } catch (FinderException ignored) {}
        }
        return layoutVO;
    }

    /**
     * Reads the resource in 1024-byte chunks, decoding each chunk as UTF-8. A missing resource
     * throws COM_E00841, and the stream is closed in finally on both success and failure.
     */
    public static String loadStringFromResource(Class baseClass, String resourcePath) throws Exception{
        InputStream inStream = null;
        StringBuffer sqlBuf = new StringBuffer();
        try {
            inStream = baseClass.getResourceAsStream(resourcePath);
            if(inStream == null){
                throw SKError.registry(TSLevel.ERROR, "COM_E00841",  new IllegalArgumentException("Arquivo não encontrado: " + baseClass.getName() + " -> " + resourcePath));
            }
            int readen;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop.
            while((readen = inStream.read(buf)) > 0){
                sqlBuf.append(new String(buf, 0, readen, "UTF-8"));
            }
        } finally {
            if(inStream != null){
                inStream.close();
            }
        }
        return sqlBuf.toString();
    }

    /**
     * Null or empty input throws COM_E00842 before parsing. The text is encoded as UTF-8 bytes for
     * the parser, and the root is detached from its Document before it is returned.
     */
    public static Element stringToElement(String elementString) throws Exception {
        if(StringUtils.isEmpty(elementString)){
            throw SKError.registry(TSLevel.ERROR, "COM_E00842",  new Exception("Não é possível converter null para Element."));
        }
        Element elem = null;
        InputStream bin = null;
        try {
            bin = new ByteArrayInputStream(elementString.getBytes("UTF-8"));
            SAXBuilder saxBuilder = new SAXBuilder();
            disableExternalEntities(saxBuilder);
            Document doc = saxBuilder.build(bin);
            elem = (Element) doc.getRootElement().detach();
        } finally {
            if(bin != null){
                bin.close();
            }
        }
        return elem;
    }

    /**
     * Turns off external general entities, external parameter entities and external DTD loading
     * for the given builder. Both SAXBuilder instances created in this class pass through here
     * before build.
     */
    private static void disableExternalEntities(SAXBuilder saxBuilder) {
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * A plain settings holder, filled field by field by the two builders above. They can write its
     * private fields because it is nested in LayoutCVRHelper. Before filling, the colours are
     * null, the flags false, the limit zero and the set empty.
     */
    public static class ConfigCVR{

        private String corPromocao;
        private String corLiquidacao;
        private boolean estoquePorEmpresa;
        private boolean estoquePorParceiro;
        private boolean estoquePorLocal;
        private boolean estoquePorControle;
        private boolean estoquePorEmpresaSoma;
        private boolean usaCasasDecimaisDoProduto;
        private boolean levaEstoquePorQuantidade;
        private boolean estoqueMaiorZero;
        private boolean estoqueDisponivelMaiorZero;
        private boolean estoqueEmpresaNota;

        private boolean agrupaItensSemelhantes;
        private boolean alertaItensSemelhantes;
        private boolean verificaAgrupamentoMinimo;

	    private int qtdMaxRegProd;
	
	    /**
	     * Starts empty and is only added to, never replaced.
	     */
	    private Set<String> fieldsAddCarrinho = new HashSet<String>();

        public String getCorPromocao() {
            return corPromocao;
        }

        public String getCorLiquidacao() {
            return corLiquidacao;
        }

        public boolean isEstoquePorEmpresa() {
            return estoquePorEmpresa;
        }

        public boolean isEstoquePorParceiro() {
            return estoquePorParceiro;
        }

        public boolean isEstoquePorLocal() {
            return estoquePorLocal;
        }

        public boolean isEstoquePorControle() {
            return estoquePorControle;
        }

        public boolean isEstoquePorEmpresaSoma() {
            return estoquePorEmpresaSoma;
        }

        public boolean isUsaCasasDecimaisDoProduto() {
            return usaCasasDecimaisDoProduto;
        }

        public boolean isLevaEstoquePorQuantidade() {
            return levaEstoquePorQuantidade;
        }

        public boolean isEstoqueMaiorZero() {
            return estoqueMaiorZero;
        }

        public boolean isEstoqueDisponivelMaiorZero() {
            return estoqueDisponivelMaiorZero;
        }

        public boolean isEstoqueEmpresaNota() {
            return estoqueEmpresaNota;
        }

        public boolean isAgrupaItensSemelhantes() {
            return agrupaItensSemelhantes;
        }

        public boolean isAlertaItensSemelhantes() {
            return alertaItensSemelhantes;
        }

        public boolean isVerificaAgrupamentoMinimo() {
            return verificaAgrupamentoMinimo;
        }

        public int getQtdMaxRegProd() {
            return qtdMaxRegProd;
        }

        /**
         * Returns the live set, so changes made by callers are seen by this object.
         */
        public Set<String> getFieldsAddCarrinho() {
            return fieldsAddCarrinho;
        }
    }
}
