/*
 * Handles shopping-cart requests for products: each public handler calls initialize to copy the
 * JSON request and system parameters into fields and to load the current cart, then builds or
 * fetches a product XML element and sends it through a chain of checks, price choice and value
 * calculation that ends in a write through CallableServiceWithTran. When the client must decide
 * something, the chain throws a QuestionException whose key and payload become the whole response;
 * the client then repeats the request carrying the matching answer key. Otherwise the handler
 * replies with the reloaded cart. setConsultaProdutosSP must be called before any handler, since
 * the config, price and cart queries all go through that bean.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import br.com.meldaria.mgecomercial.model.facades.ConsultaProdutosSPBean;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Per-request state lives in instance fields that every handler overwrites through initialize, so
 * concurrent calls on one instance would share and overwrite each other's values.
 */
public class CarrinhoHelper {

    /**
     * Every nested query builds a new ServiceContext from this context's HTTP request and
     * authentication.
     */
    private ServiceContext ctx;
    /**
     * Used for every read, including prices, product lookups and cart loading; cart writes instead
     * go to a new ConsultaProdutosSPBean.
     */
    private ConsultaProdutosSPBean consultaProdutosSP;

    private String resourceID;
    private Integer codUsuLogado;
    private boolean answerProdutoSemelhante;
    /**
     * Each answer flag is true when the request carries the key at all, whatever its value; it
     * marks the client's reply to an earlier question.
     */
    private boolean answerPrecoProduto;
    private boolean answerLocalControle;
    private boolean alertarItemSemelhante;
    private boolean isCompra;
    
    /**
     * When false, addProdutosNoCarrinho rejects an item that matches one already in the cart on
     * code, location, lot and volume.
     */
    private boolean paramRepetirItens;
    private boolean paramLoteNoCarrinhoDeCompras;
    
    private Integer nutab;
    private Integer codParc;
    private Integer codTipNeg;
    private Integer precoDaVenda;
    private boolean calcularPrecoDinamico;
    private boolean mostraUltimoPreco;
    private boolean habilitaDescPromoPorLocal;
    private boolean mostrarImpostosNaConsultaProdutos;
	private boolean usaCamposAdicionaisCarrinho;
    private boolean editandoPelaGrade;
    private boolean ehCentral;
    private boolean agruparItensSemelhantes;
    private boolean precoPainelPersonalizado;
    private boolean usaPrecoTop;
    /**
     * Read by getPrecoUsado and atualizaProduto to apply the negotiation rate; it stays null when
     * the request lacks the object.
     */
    private JsonObject contextoTipNeg;
    /**
     * Set by onEditEnd when a unit price was typed; it makes atualizaProduto store the price
     * without splitting out a discount.
     */
    private boolean editandoVlrUnit;
    
    /**
     * Cart items loaded once per request and used for duplicate lookup; removerProduto removes
     * entries and reloads it.
     */
    private List<Element> produtos;
    
    private Integer codProd;
    private Double qtdProduto;
    private Double percDesc;
    private Integer nuNota;
    private boolean isNuNotaFake;
    private Integer codParcHistConsumo;
    private Integer codEmpHistConsumo;
    private PrecoProduto precoUtilizado;
    private String descricaoUtilizada;
    private Integer casasDecimaisProduto;

    /**
     * Panel configuration for the logged user and resource; its produtoMetadata child tells
     * getPrecos which price columns exist.
     */
    private Element configuracao;
    private Element produtoMetadata;

    public void setConsultaProdutosSP(ConsultaProdutosSPBean consultaProdutosSP) {
        this.consultaProdutosSP = consultaProdutosSP;
    }

    /**
     * The order matters: request values come first, the panel config needs codUsuLogado and
     * resourceID, and loadProdutos needs nuNota and isNuNotaFake already set. editandoVlrUnit is
     * reset so a value from an earlier call on this instance does not carry over.
     */
    private void initialize(ServiceContext ctx) throws Exception{
    	this.ctx = ctx;
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
        
        answerProdutoSemelhante = requestBody.has("answerProdutoSemelhante");
        answerPrecoProduto = requestBody.has("answerPrecoProduto");
        answerLocalControle = requestBody.has("answerLocalControle");
        
        ehCentral = JsonUtils.getBoolean(requestBody, "ehCentral");
        editandoPelaGrade = JsonUtils.getBoolean(requestBody, "editandoPelaGrade");
        usaCamposAdicionaisCarrinho =  JsonUtils.getBoolean(requestBody, "usaCamposAdicionaisCarrinho");
        alertarItemSemelhante = JsonUtils.getBoolean(requestBody, "alertarItemSemelhante");
        isCompra = JsonUtils.getBoolean(requestBody, "isCompra");
        
        // The authentication object is cast to AuthenticationInfo to read the user id as an int.
        codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID().intValue();

        resourceID = JsonUtils.getString(requestBody, "resourceID");
        codProd = JsonUtils.getInteger(requestBody, "codProd");
        nuNota = JsonUtils.getInteger(requestBody, "nuNota");
        isNuNotaFake = JsonUtils.getBoolean(requestBody, "isNuNotaFake");
        // The request key is the plural "qtdProdutos" while the field is singular.
        qtdProduto = JsonUtils.getDouble(requestBody, "qtdProdutos");
        percDesc = JsonUtils.getDouble(requestBody, "percDesc");
        
        nutab = JsonUtils.getInteger(requestBody, "nuTab");
        codParc = JsonUtils.getInteger(requestBody, "codParc");
        codTipNeg = JsonUtils.getInteger(requestBody, "codTipNeg");
        codParcHistConsumo = JsonUtils.getInteger(requestBody, "codParcHistConsumo");
        codEmpHistConsumo = JsonUtils.getInteger(requestBody, "codEmpHistConsumo");      
        descricaoUtilizada = JsonUtils.getString(requestBody, "descricaoUtilizada");                           
        precoDaVenda = JsonUtils.getInteger(requestBody, "precoDaVenda");
        mostraUltimoPreco = JsonUtils.getBoolean(requestBody, "mostraUltimoPreco");
        habilitaDescPromoPorLocal = JsonUtils.getBoolean(requestBody, "habilitaDescPromoPorLocal");
        mostrarImpostosNaConsultaProdutos = JsonUtils.getBoolean(requestBody, "mostrarImpostosNaConsultaProdutos");
        agruparItensSemelhantes = JsonUtils.getBoolean(requestBody, "agruparItensSemelhantes");
        precoPainelPersonalizado = JsonUtils.getBoolean(requestBody, "precoPainelPersonalizado");
        usaPrecoTop = JsonUtils.getBoolean(requestBody, "usaPrecoTop");
        calcularPrecoDinamico = JsonUtils.getBoolean(requestBody, "calcularPrecoDinamico");

        // When the key is missing or JSON null the field is not reassigned, so a value set by an
        // earlier call on this instance remains.
        if(requestBody.has("contextoTipNeg") && !requestBody.get("contextoTipNeg").isJsonNull()){
            contextoTipNeg = requestBody.getAsJsonObject("contextoTipNeg");
        }

        // The user id is converted to BigDecimal because the panel config query takes that type.
        configuracao = consultaProdutosSP.processarConfigPainelResultado(new BigDecimal(codUsuLogado), resourceID);
        produtoMetadata = XMLUtils.SimpleXPath.selectSingleNode(configuracao, "produtoMetadata");
        
        paramRepetirItens = MGECoreParameter.getParameterAsBoolean("com.aceita.produto.repetido");
        paramLoteNoCarrinhoDeCompras = MGECoreParameter.getParameterAsBoolean("mgecom.lote.no.carrinho.de.compras");
    	casasDecimaisProduto = MGECoreParameter.getParameterAsInt("com.decimais.custo");
        
        editandoVlrUnit = false;
        loadProdutos();
    }
    
    /**
     * Converts the JSON "produto" into an XML element and optionally reads paramsAdicionais into
     * ParamsAtProdCarrinho with Gson. On a question, only the question key and payload are added
     * to the response and the method returns; otherwise the response is replaced by the reloaded
     * cart.
     */
    public void validateBeforeAddProdutosNoCarrinho(ServiceContext ctx) throws Exception{
    	initialize(ctx);
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	Element produto = Json2XMLParser.jsonToElement("produto", requestBody.getAsJsonObject("produto"));
    	
    	ParamsAtProdCarrinho params = null;
        if(requestBody.has("paramsAdicionais") && !requestBody.get("paramsAdicionais").isJsonNull()) {
            Gson gson = new Gson();
            params = gson.fromJson(requestBody.get("paramsAdicionais"), ParamsAtProdCarrinho.class);
        }
        // This local shadows the field of the same name; both are read from the same key.
        boolean precoPainelPersonalizado = JsonUtils.getBoolean(requestBody, "precoPainelPersonalizado");

        try {
        	validateBeforeAddProdutosNoCarrinho(produto, qtdProduto, params, precoPainelPersonalizado);
        } catch (QuestionException questionExc) {
            ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
            return;
        }
        ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
    }
    
    /**
     * Recalculates one edited cart line. The changed column in modifiedField picks one of three
     * paths: a price recalculation, a recalculation that keeps the edited price when extra cart
     * fields are on, or a plain total update written directly.
     */
    public void onEditEnd(ServiceContext ctx) throws Exception{
    	initialize(ctx);
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	boolean habilitaDescCarrinho = MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos");
    	
        String modifiedField = null;
        if(requestBody.has("modifiedField")){
            modifiedField = requestBody.get("modifiedField").getAsString();
        }
        
    	Element produto = Json2XMLParser.jsonToElement("produto", requestBody.getAsJsonObject("produto"));

    	// A typed unit price switches atualizaProduto into its no-discount branch when cart
    	// discounts are off, or when they are on and the item has no DESCTOTAL yet. Example:
    	// discounts on and DESCTOTAL 5 leave editandoVlrUnit false.
    	if("PRECOUSADO".equals(modifiedField) && ((habilitaDescCarrinho && XmlUtils.getChildAsDouble(produto, "DESCTOTAL") == 0) || !habilitaDescCarrinho)) {
    		editandoVlrUnit = true;
    	}
    	
     	// Quantity changes recalculate when dynamic pricing or taxes are shown; price changes
     	// recalculate only when taxes are shown.
     	if (("QTDPRODUTO".equals(modifiedField) && (calcularPrecoDinamico || mostrarImpostosNaConsultaProdutos)) 
        		|| ("PRECOUSADO".equals(modifiedField) && mostrarImpostosNaConsultaProdutos)) {
        	
        	// The only case skipped is a price edit with taxes shown where permiteDigitarPreco
        	// returns false for the item's TIPLANCNOTA; then nothing is written and the unchanged
        	// cart is returned.
        	if(!("PRECOUSADO".equals(modifiedField)) || !mostrarImpostosNaConsultaProdutos || permiteDigitarPreco(XmlUtils.getChildAsString(produto, "TIPLANCNOTA"))){
        		PrecoProduto preco = new PrecoProduto();
                preco.descricao = XmlUtils.getChildAsString(produto, "PRECOSELECIONADO");
                if(mostrarImpostosNaConsultaProdutos){
                    // Passing editandoPelaGrade true keeps recalcularPreco from adding the
                    // existing line's quantity again; usarPrecoInformado sends the typed price
                    // with the query.
                    recalcularPreco(produto, preco, XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"), false, true, true);	
                }else{
                    recalcularPreco(produto, preco, XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"), false, true, false);
                }
        	}
        } else if(usaCamposAdicionaisCarrinho && !isNuNotaFake){
            PrecoProduto preco = new PrecoProduto();
            preco.descricao = XmlUtils.getChildAsString(produto, "PRECOSELECIONADO");
            preco.valor = XmlUtils.getChildAsDouble(produto, "PRECOUSADO");
            if (mostrarImpostosNaConsultaProdutos) {
                recalcularPreco(produto, preco, XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"), false, true, true);	
            }else{
                recalcularPreco(produto, preco, XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"), false, true, false);
            }
        } else{
            // Example: PRECOUSADO 10, QTDPRODUTO 3 and DESCTOTAL 2 give PRECOTOTAL 28 with cart
            // discounts on and 30 with them off.
            if (MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos")) {
                XmlUtils.setChildDouble(produto, "PRECOTOTAL", (XmlUtils.getChildAsDouble(produto, "PRECOUSADO") * XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"))
                        - XmlUtils.getChildAsDouble(produto, "DESCTOTAL"));
            } else {
                XmlUtils.setChildDouble(produto, "PRECOTOTAL",
                        XmlUtils.getChildAsDouble(produto, "PRECOUSADO") * XmlUtils.getChildAsDouble(produto, "QTDPRODUTO"));
            }
            
            // The edited element is sent as an update (inserindo false) without price lookup or
            // duplicate checks.
            ParamsAtProdCarrinho params = new ParamsAtProdCarrinho();
            params.produto = produto;
            params.inserindo = false;
            params.nuNota = nuNota;
            
            incluirAlterarCarrinho(params);
        }

    	ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
    }
    
    /**
     * Unlike the validate handler, this path skips the minimum-grouping check and the similar-item
     * question, and passes the histConsumo flag so the item's own QTDPRODUTO and PRECOUSADO are
     * used.
     */
    public void addProdutosNoCarrinho(ServiceContext ctx) throws Exception{
    	initialize(ctx);
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	
    	Element produto = Json2XMLParser.jsonToElement("produto", requestBody.getAsJsonObject("produto"));
    	
    	ParamsAtProdCarrinho params = null;
    	if(requestBody.has("paramsAdicionais") && !requestBody.get("paramsAdicionais").isJsonNull()) {
    		Gson gson = new Gson();
    		params = gson.fromJson(requestBody.get("paramsAdicionais"), ParamsAtProdCarrinho.class);
    	}
    	
    	boolean histConsumo = JsonUtils.getBoolean(requestBody, "histConsumo");
    	boolean precoPainelPersonalizado = JsonUtils.getBoolean(requestBody, "precoPainelPersonalizado");
    	
    	try {
    		addProdutosNoCarrinho(produto, qtdProduto, params, histConsumo, precoPainelPersonalizado);
        } catch (QuestionException questionExc) {
            ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
            return;
        }
    	ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
    }
    
    /**
     * The product is looked up by codProd rather than taken from the request;
     * processarProdutoCarrinho then adds or removes by the sign of qtdProdutos.
     */
    public void addVariosProdutosNoCarrinho(ServiceContext ctx) throws Exception{
    	initialize(ctx);
		
		try {
			Element produto = refreshProduto(codProd, qtdProduto);
			
			processarProdutoCarrinho(produto);
        } catch (QuestionException questionExc) {
            ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
            return;
        }
        ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
    }
    
    /**
     * Adds a product for a chosen stock location, lot and volume. A default volume with no price
     * dependency uses the product as sent; otherwise prices are queried for the chosen volume,
     * location and lot and handed down as the price list.
     */
    public void addProdutoHandlerEstoque(ServiceContext ctx) throws Exception{
    	initialize(ctx);
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
		Element produto = Json2XMLParser.jsonToElement("produto", requestBody.getAsJsonObject("produto"));
        
        JsonObject paramsAdicionais = JsonUtils.getJsonObject(requestBody, "paramsAdicionais");
        
        JsonObject volume = JsonUtils.getJsonObject(paramsAdicionais, "volume");
        JsonObject estoque = JsonUtils.getJsonObject(paramsAdicionais, "estoque");
        
		Element criterio = new Element("criterio");
    	criterio.setAttribute("RESOURCEID", resourceID);
    	criterio.setAttribute("CODPROD", codProd.toString());
    	
    	if (nutab != null) {
    		criterio.setAttribute("NUTAB", nutab.toString());
    	}
    	
        // nuNota is unboxed here, so a real order number must be present whenever taxes or dynamic
        // pricing are on.
        if ((mostrarImpostosNaConsultaProdutos || calcularPrecoDinamico) && !isNuNotaFake) {
        	criterio.setAttribute("NUNOTA", nuNota.toString());
        }
        
        boolean usaPrecoControle = JsonUtils.getBoolean(paramsAdicionais, "usaPrecoControle");
        boolean usaPrecoLocal = JsonUtils.getBoolean(paramsAdicionais, "usaPrecoLocal");
        
        // Example: usaPrecoLocal true with CODLOCAL 0 and a blank CONTROLE gives false, so a
        // default volume goes straight to validation.
        boolean recalculaPreco = ((usaPrecoControle && StringUtils.getEmptyAsNull(JsonUtils.getString(estoque, "CONTROLE")) != null) 
        		|| (usaPrecoLocal && JsonUtils.getInt(estoque, "CODLOCAL") != 0));
        
     	// With params.CODVOL left null, addProdutosNoCarrinho takes prices from the product's own
     	// columns through getPrecos.
     	if (JsonUtils.getBoolean(volume, "PADRAO") && !calcularPrecoDinamico && !recalculaPreco) {
     		
     		ParamsAtProdCarrinho params = new ParamsAtProdCarrinho();
     		params.CODPROD = codProd;
     		params.CODLOCAL = JsonUtils.getString(estoque, "CODLOCAL");
     		params.DESCRLOCAL = JsonUtils.getString(estoque, "DESCRLOCAL");
     		params.CONTROLE = JsonUtils.getString(estoque, "CONTROLE");
     		params.QTDPRODS = qtdProduto;

     		try {
     			validateBeforeAddProdutosNoCarrinho(produto, params.QTDPRODS, params, false);
            } catch (QuestionException questionExc) {
                ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
                return;
            }
     		
		} else {
			
			// Each optional criterion is added only when present; CODLOCAL 0 counts as absent.
			if (JsonUtils.getString(volume, "CODVOL") != null) {
				criterio.setAttribute("CODVOL", JsonUtils.getString(volume, "CODVOL"));
			}
			if (JsonUtils.getString(estoque, "CONTROLE") != null) {
				criterio.setAttribute("CONTROLE", JsonUtils.getString(estoque, "CONTROLE"));
			}
			if (JsonUtils.getInt(estoque, "CODLOCAL") != 0) {
				criterio.setAttribute("CODLOCAL", JsonUtils.getString(estoque, "CODLOCAL"));
			}
			if (calcularPrecoDinamico) {
				criterio.setAttribute("QTDNEG", qtdProduto.toString());
			}
			
			// The price query runs in its own context so its request and response bodies do not
			// touch the caller's JSON response.
			ServiceContext ctxGetDetalhesPrecos = new ServiceContext(ctx.getHttpRequest());
			ctxGetDetalhesPrecos.setAutentication(ctx.getAutentication());
			ctxGetDetalhesPrecos.setRequestBody(new Element("requestBody").addContent(criterio));
	        consultaProdutosSP.getDetalhesPrecos(ctxGetDetalhesPrecos);
	        produto = ctxGetDetalhesPrecos.getBodyElement().getChild("produto");
        
	        ParamsAtProdCarrinho params = new ParamsAtProdCarrinho();
            params.CODLOCAL = JsonUtils.getString(estoque, "CODLOCAL");
            params.DESCRLOCAL = JsonUtils.getString(estoque, "DESCRLOCAL");
            params.CONTROLE = JsonUtils.getString(estoque, "CONTROLE");
            params.QTDPRODS = qtdProduto;
            params.CODVOL = JsonUtils.getString(volume, "CODVOL");
            params.CODPROD = codProd;
	        
            // TreeMap keeps promotional values sorted by price description; a repeated description
            // overwrites the earlier value.
            List<PrecoProduto> precosVolAlternativos = new ArrayList<>();
            Map<String, Double> precosAgrupar = new TreeMap<>();
            
            PrecoProduto preco;
            for(Element precoAlternativo : XMLUtils.SimpleXPath.selectNodes(produto, "precos/preco")){
            	preco = new PrecoProduto();
            	
            	preco.descricao = XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO");
            	preco.valor = XmlUtils.getChildAsDouble(precoAlternativo, "VALOR");
            	preco.valorPromocional = null;
            	preco.nome = XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO");

            	// The product-level promotion location is copied onto every price so getPrecoUsado
            	// can compare it with the item's location.
            	if(habilitaDescPromoPorLocal && (XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO") != null)) {
            		preco.codLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO");
            		preco.descrLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "DESCRLOCALPROMOCAO");
            	}
            	
            	// Promotions are collected when cart discounts are on, and again under the tax
            	// flag; both store the same key and value.
            	if(MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos")){
                    if (XmlUtils.getChildAsString(precoAlternativo, "PROMOCAO") != null) {
                        precosAgrupar.put(XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO"), XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO"));
                    }
                }
                
            	if(mostrarImpostosNaConsultaProdutos){
                    if (XmlUtils.getChildAsString(precoAlternativo, "VALORIPI") != null) {
    	                	preco.valorIpi = XmlUtils.getChildAsDouble(precoAlternativo, "VALORIPI");
                        }
                    
                    if (XmlUtils.getChildAsString(precoAlternativo, "VALORICMSST") != null) {
                    	preco.valorIcmsSt = XmlUtils.getChildAsDouble(precoAlternativo, "VALORICMSST");
                    }
                    
                    if (XmlUtils.getChildAsString(precoAlternativo, "VALORCOMIMPOSTOS") != null) {
                    	preco.valorComImpostos = XmlUtils.getChildAsDouble(precoAlternativo, "VALORCOMIMPOSTOS");
                    }

                    if (XmlUtils.getChildAsString(precoAlternativo, "PROMOCAO") != null) {
                    	precosAgrupar.put(XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO"), XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO"));
                	}
                }
            	precosVolAlternativos.add(preco);
            }
            // These prices are used only when params.CODVOL is not null; if the volume had no
            // CODVOL, addProdutosNoCarrinho falls back to getPrecos and this list is ignored.
            params.PRECOS = precosVolAlternativos;
            params.PRECOS_AGRUPAR = precosAgrupar;
            
            try {
             	// The element from the price query, not the request's product, is what gets
             	// validated and added here.
             	validateBeforeAddProdutosNoCarrinho(produto, params.QTDPRODS, params, false);
			} catch (QuestionException questionExc) {
				ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
	    		return;
			}
		}	
        
     	ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
    }
    
	/**
	 * Adds the client's selected product using prices queried for the criteria in
	 * paramsAdicionais. The priced element only feeds the price list; the element added to the
	 * cart is the one from the request, and the quantity comes from paramsAdicionais.QTDPRODS.
	 */
	public void addProdutoHandlerPreco(ServiceContext ctx) throws Exception{
		initialize(ctx);
    	
    	JsonObject requestBody = ctx.getJsonRequestBody();
    	
    	Element produtoSelecionado = Json2XMLParser.jsonToElement("produto", requestBody.getAsJsonObject("produto"));
    	
    	Gson gson = new Gson();
    	ParamsAtProdCarrinho paramsAdicionais = gson.fromJson(JsonUtils.getJsonObject(requestBody, "paramsAdicionais"), ParamsAtProdCarrinho.class);
		
    	Element criterio = new Element("criterio");
    	criterio.setAttribute("RESOURCEID", resourceID);
    	criterio.setAttribute("CODPROD", codProd.toString());
    	// qtdProduto is unboxed, so qtdProdutos must be in the request; NUNOTA is sent whenever
    	// the order number is real.
    	criterio.setAttribute("QTDNEG", qtdProduto.toString());
    	if(!isNuNotaFake){
    		criterio.setAttribute("NUNOTA", nuNota.toString());
    	}
    	// The NUTAB from the parameters also replaces the field, so later price queries in this
    	// request use that table.
    	if (StringUtils.isNotEmpty(paramsAdicionais.NUTAB)) {
    		nutab = paramsAdicionais.NUTAB;
    		criterio.setAttribute("NUTAB", paramsAdicionais.NUTAB.toString());
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CODPARC)) {
    		criterio.setAttribute("CODPARC", paramsAdicionais.CODPARC.toString());
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CODEMP)) {
    		criterio.setAttribute("CODEMP", paramsAdicionais.CODEMP.toString());
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CODVEND)) {
    		criterio.setAttribute("CODVEND", paramsAdicionais.CODVEND.toString());
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CODVOL)) {
    		criterio.setAttribute("CODVOL", paramsAdicionais.CODVOL);
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.PERCDESC)) {
    		criterio.setAttribute("PERCDESC", paramsAdicionais.PERCDESC.toString());
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CONTROLE)) {
    		criterio.setAttribute("CONTROLE", paramsAdicionais.CONTROLE);
    	}
    	if (StringUtils.isNotEmpty(paramsAdicionais.CODLOCAL)) {
    		criterio.setAttribute("CODLOCAL", paramsAdicionais.CODLOCAL);
    	}
    	
    	ServiceContext ctxGetDetalhesPrecos = new ServiceContext(ctx.getHttpRequest());
        ctxGetDetalhesPrecos.setAutentication(ctx.getAutentication());
        ctxGetDetalhesPrecos.setRequestBody(new Element("requestBody").addContent(criterio));
        consultaProdutosSP.getDetalhesPrecos(ctxGetDetalhesPrecos);
        Element produto = ctxGetDetalhesPrecos.getBodyElement().getChild("produto");
        
        List<PrecoProduto> precosVolAlternativos = new ArrayList<>();
        Map<String, Double> precosAgrupar = new TreeMap<>();
        PrecoProduto preco;
        
        for(Element precoAlternativo : XMLUtils.SimpleXPath.selectNodes(produto, "precos/preco")){
    		preco = new PrecoProduto();
    		
        	preco.descricao = XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO");
        	preco.valor = XmlUtils.getChildAsDouble(precoAlternativo, "VALOR");
        	// PRECOBASE is kept per price here, which lets showPopupPrecoHandler and
        	// atualizaProduto compute a discount against the base price.
        	preco.precoBase = XmlUtils.getChildAsDouble(precoAlternativo, "PRECOBASE");
        	preco.nome = XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO");
        	
        	if(habilitaDescPromoPorLocal && (XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO") != null)) {
        		preco.codLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO");
        		preco.descrLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "DESCRLOCALPROMOCAO");
        	}
        	
        	// Promotions are attached per volume only when that parameter is on; with taxes shown
        	// they are attached again regardless.
        	if(MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")
        			&& XmlUtils.getChildAsString(precoAlternativo, "PROMOCAO") != null) {
	            precosAgrupar.put(XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO"), XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO"));
	            preco.valorPromocional = XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO");
        	}
        	
        	if(mostrarImpostosNaConsultaProdutos){
                if (XmlUtils.getChildAsString(precoAlternativo, "VALORIPI") != null) {
                	preco.valorIpi = XmlUtils.getChildAsDouble(precoAlternativo, "VALORIPI");
                }
                
                if (XmlUtils.getChildAsString(precoAlternativo, "VALORICMSST") != null) {
                	preco.valorIcmsSt = XmlUtils.getChildAsDouble(precoAlternativo, "VALORICMSST");
                }
                
                if (XmlUtils.getChildAsString(precoAlternativo, "VALORCOMIMPOSTOS") != null) {
                	preco.valorComImpostos = XmlUtils.getChildAsDouble(precoAlternativo, "VALORCOMIMPOSTOS");
                }

                if (XmlUtils.getChildAsString(precoAlternativo, "PROMOCAO") != null) {
                	precosAgrupar.put(XmlUtils.getChildAsStringNoTrim(precoAlternativo, "DESCRICAO"), XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO"));
                	preco.valorPromocional = XmlUtils.getChildAsDouble(precoAlternativo, "PROMOCAO");
            	}
            }
        	precosVolAlternativos.add(preco);
        }

        paramsAdicionais.PRECOS = precosVolAlternativos;
        paramsAdicionais.PRECOS_AGRUPAR = precosAgrupar;

        try {
			validateBeforeAddProdutosNoCarrinho(produtoSelecionado, paramsAdicionais.QTDPRODS, paramsAdicionais, false);
		} catch (QuestionException questionExc) {
			ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
			return;
		}
        ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
	}
	
	/**
	 * Fetches the product with lower-case criterion names through getProduto, marks it with ORIGEM
	 * "A" and whether it is the searched product, and validates it with no extra parameters.
	 */
	public void addProdutoHandlerProdAlt(ServiceContext ctx) throws Exception{
		initialize(ctx);
		
        JsonObject requestBody = ctx.getJsonRequestBody();
        boolean produtoPrincipal = JsonUtils.getBoolean(requestBody, "produtoPrincipal");
        
    	Element criterio = new Element("criterio");
    	criterio.setAttribute("resourceID", resourceID);
        criterio.setAttribute("codProd", codProd.toString());
        criterio.setAttribute("qtdNeg", qtdProduto.toString());

        if (nutab != null) {
            criterio.setAttribute("NUTAB", nutab.toString());
        }
        
        if ((mostrarImpostosNaConsultaProdutos || calcularPrecoDinamico) && !isNuNotaFake) {
            criterio.setAttribute("NUNOTA", nuNota.toString());
        }
        
    	ServiceContext ctxGetProduto = new ServiceContext(ctx.getHttpRequest());
        ctxGetProduto.setAutentication(ctx.getAutentication());
        ctxGetProduto.setRequestBody(new Element("requestBody").addContent(criterio));
        consultaProdutosSP.getProduto(ctxGetProduto);
        Element produto = ctxGetProduto.getBodyElement().getChild("produto");

        // These are attributes, not children, so isProdutoIgual ignores them;
        // calcularValoresProduto copies ORIGEM and PRODUTOPESQUISADO onto a merged line.
        XmlUtils.setAttrInt(produto, "CODLOCAL", 0);
        XmlUtils.setAttrString(produto, "ORIGEM", "A");
        XmlUtils.setAttrString(produto, "PRODUTOPESQUISADO", produtoPrincipal ? "S" : "N");

        try {
			validateBeforeAddProdutosNoCarrinho(produto, qtdProduto);
		} catch (QuestionException questionExc) {
			ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
			return;
		}
    	ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
	}
	
	/**
	 * Same flow as addProdutoHandlerProdAlt; the only difference is ORIGEM "S".
	 */
	public void addProdutoHandlerVendaCasada(ServiceContext ctx) throws Exception{
		initialize(ctx);
		
        JsonObject requestBody = ctx.getJsonRequestBody();
        boolean produtoPrincipal = JsonUtils.getBoolean(requestBody, "produtoPrincipal");
        
    	Element criterio = new Element("criterio");
    	criterio.setAttribute("resourceID", resourceID);
        criterio.setAttribute("codProd", codProd.toString());
        criterio.setAttribute("qtdNeg", qtdProduto.toString());

        if (nutab != null) {
            criterio.setAttribute("NUTAB", nutab.toString());
        }
        
        if ((mostrarImpostosNaConsultaProdutos || calcularPrecoDinamico) && !isNuNotaFake) {
            criterio.setAttribute("NUNOTA", nuNota.toString());
        }
        
    	ServiceContext ctxGetProduto = new ServiceContext(ctx.getHttpRequest());
        ctxGetProduto.setAutentication(ctx.getAutentication());
        ctxGetProduto.setRequestBody(new Element("requestBody").addContent(criterio));
        consultaProdutosSP.getProduto(ctxGetProduto);
        Element produto = ctxGetProduto.getBodyElement().getChild("produto");
        
        XmlUtils.setAttrInt(produto, "CODLOCAL", 0);
        XmlUtils.setAttrString(produto, "ORIGEM", "S");
        XmlUtils.setAttrString(produto, "PRODUTOPESQUISADO", produtoPrincipal ? "S" : "N");
        
        try {
			validateBeforeAddProdutosNoCarrinho(produto, qtdProduto);
		} catch (QuestionException questionExc) {
			ctx.getJsonResponse().add(questionExc.getQuestionKey(), questionExc.getQuestion());
			return;
		}
    	ctx.setJsonResponse(Json2XMLParser.elementToJson(loadProdutosCarrinho()));
	}
	
    /**
     * Runs the general product query for one code and returns the first produtos/produto result,
     * throwing COM_E00844 when there is none. qtdProduto and percDesc are unboxed, so the request
     * must carry both.
     */
    private Element refreshProduto(Integer codProd, Double qtdProduto) throws Exception {
        Element requestBodyConsultaProdutos = new Element("requestBody");
        Element criterioConsProd = new Element("criterio");
        Element filtrosProd = new Element("filtros");

        if (nutab != null) {
            criterioConsProd.setAttribute("NUTAB", nutab.toString());
        }
        
		// The nuNota filter is a child of filtros, and the criterio element with NUTAB is nested
		// inside filtros too.
		if(!isNuNotaFake){
            filtrosProd.addContent(new Element("nuNota").setText(nuNota.toString()));
		}

        requestBodyConsultaProdutos.addContent(filtrosProd.addContent(criterioConsProd.setAttribute("resourceID", resourceID)
                .addContent(new Element("CODPROD").setText(String.valueOf(codProd)))
                .addContent(new Element("QTDNEG").setText(Double.toString(qtdProduto)))
                .setAttribute("PERCDESC", Double.toString(percDesc))
        ));

        ServiceContext ctxConsultaProdutos = new ServiceContext(ctx.getHttpRequest());
        ctxConsultaProdutos.setAutentication(ctx.getAutentication());
        ctxConsultaProdutos.setRequestBody(requestBodyConsultaProdutos);

        consultaProdutosSP.consultaProdutos(ctxConsultaProdutos);

        Element produto = XMLUtils.SimpleXPath.selectSingleNode(ctxConsultaProdutos.getBodyElement(), "produtos/produto");
        if (produto == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00844", new MGEModelException("Produto não localizado!"));
        }
        return produto;
    }
    
	/**
	 * Returns false only for TIPLANCNOTA "Q", "T" or "V"; null or any other value allows typing a
	 * price.
	 */
	private boolean permiteDigitarPreco(String tipLancNota) {
		if (tipLancNota != null && ("Q".equals(tipLancNota) || "T".equals(tipLancNota) || "V".equals(tipLancNota))) {
			return false;
		}
		return true;
	}
    
    /**
     * The node list is copied into a new ArrayList so removerProduto can remove entries from it.
     */
    private void loadProdutos() throws Exception{
    	produtos = new ArrayList<>(XMLUtils.SimpleXPath.selectNodes(loadProdutosCarrinho(), "produtosCarrinho/produto"));
    }
    
    /**
     * A negative quantity removes its absolute value from the cart, a positive one adds, and zero
     * does nothing.
     */
    private void processarProdutoCarrinho(Element produto) throws Exception{
    	if (qtdProduto < 0) {
    		removerProduto(XmlUtils.getChildAsInt(produto, "CODPROD"), Math.abs(qtdProduto));
		} else if(qtdProduto > 0){
	    	JsonObject requestBody = ctx.getJsonRequestBody();
	    	ParamsAtProdCarrinho params = null;
	    	// Stock details are passed on only when detalhesEstoque is present and either lots are
	    	// enabled in the cart or the request has NUTAB.
	    	if(requestBody.has("detalhesEstoque") && ( paramLoteNoCarrinhoDeCompras || requestBody.has("NUTAB"))){
	    		params = new ParamsAtProdCarrinho();
	    		
	    		String codLocal = "";
	    		String descrLocal = "";
	    		String controle = "";
	    		
	    		// For TIPCONTEST "G" the location and lot come from the product element, otherwise
	    		// from detalhesEstoque; missing values stay empty strings, so
	    		// addProdutosNoCarrinho writes empty CONTROLE and CODLOCAL rather than the single
	    		// space used for null.
	    		if ("G".equals(XmlUtils.getChildAsString(produto, "TIPCONTEST"))) {
	    			if(XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALORIG") != null){
	    				codLocal = XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALORIG");
	    			}
	    			if(XmlUtils.getChildAsStringNoTrim(produto, "DESCRLOCAL") != null){
	    				descrLocal = XmlUtils.getChildAsStringNoTrim(produto, "DESCRLOCAL");
	    			}
	    			if(XmlUtils.getChildAsStringNoTrim(produto, "CONTROLE") != null){
	    				controle = XmlUtils.getChildAsStringNoTrim(produto, "CONTROLE");
	    			}
				} else{
		        	JsonObject estoque = requestBody.getAsJsonObject("detalhesEstoque");
		        	if(estoque.has("CODLOCALORIG")){
		        		codLocal = estoque.get("CODLOCALORIG").getAsString();
		        	}
		        	if(estoque.has("DESCRLOCAL")){
		        		descrLocal = estoque.get("DESCRLOCAL").getAsString();
		        	}
		        	if(estoque.has("CONTROLE")){
		        		controle = estoque.get("CONTROLE").getAsString();
		        	}
				}
	    		
		        params.CODLOCAL = codLocal;
		        params.DESCRLOCAL = descrLocal;
		        params.CONTROLE = controle;
		        
		        if(XmlUtils.getChildAsString(produto, "PRECOBASE") != null) {
		        	params.precoBase = XmlUtils.getChildAsDouble(produto, "PRECOBASE");
		        }
	    	}

            // percDesc creates params when needed so the typed discount reaches PERCDESCDIGITADO.
            if (requestBody.has("percDesc")) {
                if (params == null) {
                    params = new ParamsAtProdCarrinho();
                }
                params.PERCDESC = requestBody.get("percDesc").getAsDouble();
            }

            validateBeforeAddProdutosNoCarrinho(produto, qtdProduto, params, false);
		}
    }
    
    /**
     * Defaults to no extra parameters and no custom panel price.
     */
    private void validateBeforeAddProdutosNoCarrinho(Element produto, double qtdProduto) throws Exception{
    	validateBeforeAddProdutosNoCarrinho(produto, qtdProduto, null, false);
    }
    
    private void validateBeforeAddProdutosNoCarrinho(Element produto, double qtdProduto, ParamsAtProdCarrinho params) throws Exception{
    	validateBeforeAddProdutosNoCarrinho(produto, qtdProduto, params, false);
    }
    
    /**
     * The quantity must be a multiple of AGRUPMIN only when the request sets all three of
     * ehCentral, validaAgrupMin and verificarAgrupamentoMinimo; the check then throws COM_E00710.
     */
    private void validateBeforeAddProdutosNoCarrinho(Element produto, double qtdProduto, ParamsAtProdCarrinho params, boolean precoPainelPersonalizado) throws Exception{

        JsonObject requestBody = ctx.getJsonRequestBody();
        boolean ehCentral = JsonUtils.getBoolean(requestBody, "ehCentral");
        boolean validaAgrupMin = JsonUtils.getBoolean(requestBody, "validaAgrupMin");
        boolean verificarAgrupamentoMinimo = JsonUtils.getBoolean(requestBody, "verificarAgrupamentoMinimo");
        if (ehCentral && validaAgrupMin && verificarAgrupamentoMinimo &&
                !agrupamentoMinimoValido(produto, qtdProduto)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00710", new MGEModelException("msgQtdProdutoDeveSerMultiplo"));
        }

    	if (alertarItemSemelhante) {
    		alertarItemSemelhanteAntesAdicionar(produto, qtdProduto, params, precoPainelPersonalizado);
		} else {
            addProdutosNoCarrinho(produto, qtdProduto, params, false, precoPainelPersonalizado);
		}
    }
    
    /**
     * Reads AGRUPMIN from an attribute; missing or zero means no restriction. Example: AGRUPMIN 6
     * and quantity 12 give vezes 2 and remainder 0, so true; quantity 10 leaves 4, so false.
     */
    private static boolean agrupamentoMinimoValido(Element produto, double qtdProduto) {

        int agrupMin = 0;
        if (XmlUtils.getAttrAsString(produto, "AGRUPMIN") != null) {
            agrupMin = XmlUtils.getAttrAsInt(produto, "AGRUPMIN");
        }
        if (agrupMin == 0) {
            return  true;
        }

        // The cast truncates, so a fractional quantity such as 12.5 with AGRUPMIN 6 leaves 0.5 and
        // fails.
        int vezes = (int) (qtdProduto / agrupMin);

        return (qtdProduto - (vezes * agrupMin) == 0.0);
    }
    
    /**
     * Works on a clone so the location, lot and volume overrides affect only the similarity test;
     * the original element goes on to addProdutosNoCarrinho, which applies the overrides itself.
     */
    private void alertarItemSemelhanteAntesAdicionar(Element prod, double qtdProduto, ParamsAtProdCarrinho params, boolean precoPainelPersonalizado) throws Exception{
    	
    	Element produto = (Element) prod.clone();
    	
		if (params != null) {
			if (params.CODLOCAL != null) {
				XmlUtils.setChildStringNoTrim(produto, "CODLOCAL", params.CODLOCAL);
			}
			if (params.CONTROLE != null) {
				XmlUtils.setChildStringNoTrim(produto, "CONTROLE", params.CONTROLE);
			}
			if (params.CODVOL != null) {
				XmlUtils.setChildStringNoTrim(produto, "CODVOL", params.CODVOL);
			}
		}
		
    	Element produtoRepetido = getProdutoRepetido(produtos, produto);
    	// Throws question COM_E00711 until the client resends with answerProdutoSemelhante.
    	if (produtoRepetido != null && !answerProdutoSemelhante) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00711", new QuestionException("questionProdutoSemelhante", new JsonPrimitive("msgConfAdicionarItemSemelhante")));
    	}
    	addProdutosNoCarrinho(prod, qtdProduto, params, false, precoPainelPersonalizado);
    }
    
    private boolean isCompra() throws Exception {
    	return isCompra;
    }
    
    /**
     * Applies the extra parameters to the element, rejects repeats when the parameter forbids
     * them, optionally fetches the last price, and chooses the price list: the volume prices from
     * params when CODVOL was given, otherwise the product's columns, otherwise a fresh price
     * query.
     */
    private void addProdutosNoCarrinho(Element produto, double qtdProduto, ParamsAtProdCarrinho params, boolean histConsumo, boolean precoPainelPersonalizado) throws Exception{
    	
		if (isCompra()) { 
			// DECVLR drives later rounding in getPrecoUsado and atualizaProduto, so purchases
			// round with the cost-decimal parameter.
			XmlUtils.setChildInt(produto, "DECVLR", casasDecimaisProduto);
		}

    	String codVolAlternativo = null;
    	if (params != null) {

    		String controle = null;
    		if (params.CODPROD != null) {
    			XmlUtils.setChildInt(produto, "CODPROD", params.CODPROD);
    		}
    		if (params.CONTROLE != null) {
    			controle = params.CONTROLE;
    		}
    		
			// A null lot is stored as a single space, and only when params is not null; without
			// params CONTROLE keeps whatever the element had.
			if (controle == null) {
				XmlUtils.setChildStringNoTrim(produto, "CONTROLE", " ");
			} else {
				XmlUtils.setChildStringNoTrim(produto, "CONTROLE", controle);
			}
			
			if (params.CODLOCAL != null) {
				XmlUtils.setChildStringNoTrim(produto, "CODLOCAL", params.CODLOCAL);
				XmlUtils.setChildStringNoTrim(produto, "DESCRLOCAL", params.DESCRLOCAL);
			}
			
			// Setting CODVOL writes both CODVOL and Cadastro_CODVOL and also switches the price
			// source to params.PRECOS below.
			if (params.CODVOL != null) {
				codVolAlternativo = params.CODVOL;
				if (codVolAlternativo != null) {
					XmlUtils.setChildStringNoTrim(produto, "CODVOL", codVolAlternativo);
					XmlUtils.setChildStringNoTrim(produto, "Cadastro_CODVOL", codVolAlternativo);
				}
			}
			
			if (params.PERCDESC != null) {
				XmlUtils.setChildStringNoTrim(produto, "PERCDESCDIGITADO", params.PERCDESC.toString());
			}
		} 

        // Runs after the overrides so the match on code, location, lot and volume sees the final
        // values.
        if (!paramRepetirItens) {
            Element produtoRepetido = getProdutoRepetido(produtos, produto);
            if (produtoRepetido != null) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00712", new MGEModelException("msgProdutoJaExisteCar"));
            }       
        }

        // The last price is looked up only when enabled and both history partner and company are
        // known; ULTIMOPRECO is written only when the reply has text.
        if (mostraUltimoPreco && codParcHistConsumo != null && codEmpHistConsumo != null) {
            Element requestBodyRetornaUltimoPrecoProduto = new Element("requestBody");
            requestBodyRetornaUltimoPrecoProduto.addContent(new Element("parametros")
                    .setAttribute("codParc", codParcHistConsumo.toString())
                    .setAttribute("codEmp", codEmpHistConsumo.toString())
                    .setAttribute("codProd", XmlUtils.getChildAsString(produto, "CODPROD")));

            ServiceContext ultimoPrecoProduto = new ServiceContext(ctx.getHttpRequest());
            ultimoPrecoProduto.setAutentication(ctx.getAutentication());
            ultimoPrecoProduto.setRequestBody(requestBodyRetornaUltimoPrecoProduto);
            consultaProdutosSP.consultaUltimoPrecoProduto(ultimoPrecoProduto);
            Element ultimoPreco = ultimoPrecoProduto.getBodyElement();
            if (XmlUtils.getText(ultimoPreco) != null) {
                XmlUtils.setChildString(produto, "ULTIMOPRECO", XmlUtils.getText(ultimoPreco));
            }
        }

        XmlUtils.setChildString(produto, "CALCULARDESCONTO", "S");

        List<PrecoProduto> precosProduto = new ArrayList<>();
        
        // noWaitPopup is false only when getPrecos finds no columns; buildPrecosNaoConfigurado
        // then calls showPopupPrecoHandler itself, so it runs once on either path.
        boolean noWaitPopup = true;
        if (codVolAlternativo != null) {
        	precosProduto = params.PRECOS;
        	Map<String, Double> precosAgrupar = params.PRECOS_AGRUPAR;
        	// Promotional values are attached by matching each price's nome to the map keys, which
        	// hold price descriptions.
        	if(precosAgrupar != null){
        		List<PrecoProduto> newPrecos = new ArrayList<>();
        		for(PrecoProduto preco : precosProduto){
        			if( precosAgrupar.get(preco.nome) != null ){
        				preco.valorPromocional = precosAgrupar.get(preco.nome);
        			}
        			newPrecos.add(preco);
        		}
        		precosProduto = newPrecos;
        	}
        } else {
            precosProduto = getPrecos(produto);
            if (precosProduto.size() == 0) {
            	noWaitPopup = false;
            	buildPrecosNaoConfigurado(produto, qtdProduto, histConsumo, precosProduto, false);
            }
        }

        if (noWaitPopup) {
            showPopupPrecoHandler(produto, qtdProduto, histConsumo, precosProduto,precoPainelPersonalizado);
        }
    }

    /**
     * Queries prices for the field codProd with NUTAB, NUNOTA and CODPARC, writing empty
     * attributes when those are unknown, and continues with a list holding only description and
     * value. Reassigning precosProduto does not change the caller's list.
     */
    private void buildPrecosNaoConfigurado(Element produto, double qtdProduto, boolean histConsumo, 
            List<PrecoProduto> precosProduto, boolean precoPainelPersonalizado) throws Exception {
    	Element criterio = new Element("criterio");

        if (nutab != null) {
            XmlUtils.setAttrInt(criterio, "NUTAB", nutab);
        } else {
            XmlUtils.setAttrStringNoTrim(criterio, "NUTAB", "");
        }
        
        if (!isNuNotaFake) {
            XmlUtils.setAttrInt(criterio, "NUNOTA", nuNota);
        } else {
            XmlUtils.setAttrStringNoTrim(criterio, "NUNOTA", "");
        }
        
        if (codParc != null) {
            XmlUtils.setAttrInt(criterio, "CODPARC", codParc);			
        } else {
            XmlUtils.setAttrStringNoTrim(criterio, "CODPARC", "");			
        }

    	criterio.setAttribute("RESOURCEID", resourceID);
    	criterio.setAttribute("CODPROD", codProd.toString());

		Element  requestBodygetDetalhesPrecos = new Element("requestBody");
		requestBodygetDetalhesPrecos.addContent(criterio);

		ServiceContext ctxGetDetalhesPrecos = new ServiceContext(ctx.getHttpRequest());
		ctxGetDetalhesPrecos.setAutentication(ctx.getAutentication());
		ctxGetDetalhesPrecos.setRequestBody(requestBodygetDetalhesPrecos);
	    consultaProdutosSP.getDetalhesPrecos(ctxGetDetalhesPrecos);

	    Collection<Element> newPrecosProduto = XMLUtils.SimpleXPath.selectNodes(ctxGetDetalhesPrecos.getBodyElement(), "produto/precos/preco");

	    precosProduto = buildArrayPrecos(newPrecosProduto);
	    
        showPopupPrecoHandler(produto, qtdProduto, histConsumo, precosProduto,precoPainelPersonalizado);
    }
	
    /**
     * Only DESCRICAO and VALOR are copied, so these prices carry no promotion, base price or
     * taxes.
     */
    private List<PrecoProduto> buildArrayPrecos(Collection<Element> precosProduto) {
		List<PrecoProduto> precos = new ArrayList<>();
		PrecoProduto newPreco = null;
		for(Element preco : precosProduto) {
			newPreco = new PrecoProduto();
			newPreco.descricao = XmlUtils.getChildAsString(preco, "DESCRICAO");
			newPreco.valor = XmlUtils.getChildAsDouble(preco, "VALOR");
			precos.add(newPreco);
		}
		return precos;
	}


	/**
	 * With more than one price and no consumption history, a price must be chosen: one matching
	 * descricaoUtilizada, else the client's answer, else a question. With one price, or with
	 * history, the first price is used, so the list must hold at least one entry or get(0) throws.
	 */
	private void showPopupPrecoHandler(Element produto, double qtdProduto, boolean histConsumo,
            List<PrecoProduto> precosProduto,boolean precoPainelPersonalizado) throws Exception {

    	if (precosProduto.size() > 1 && !histConsumo) {

    		precoUtilizado = null;
    		// The loop does not break, so if several prices share the description the last one
    		// wins.
    		if (descricaoUtilizada != null) {
    			for(PrecoProduto preco : precosProduto) {
    				if (descricaoUtilizada.equals(preco.descricao)) {
    					precoUtilizado = preco;
    				}
    			}
    		}
    		if (precoUtilizado != null) {
    			calcularValoresProduto(produto, precoUtilizado, qtdProduto, histConsumo, false, false);
    		} else {

    			Gson gson = new Gson();
    			// Question COM_E00713 sends the whole price list as JSON; the client answers with
    			// a PrecoProduto object under answerPrecoProduto.
    			if (!answerPrecoProduto) {
    				throw SKError.registry(TSLevel.ERROR, "COM_E00713", new QuestionException("questionPrecoProduto", gson.toJsonTree(precosProduto)));
    			}

    			JsonObject requestBody = ctx.getJsonRequestBody();
    			PrecoProduto resposta = gson.fromJson(requestBody.get("answerPrecoProduto"), PrecoProduto.class);
    			PrecoProduto preco = null;
    			// The answer is matched by description; an unknown or missing description asks the
    			// question again.
    			if (resposta != null && resposta.descricao != null) {
    				for (PrecoProduto precoDisponivel : precosProduto) {
    					if (resposta.descricao.equals(precoDisponivel.descricao)) {
    						preco = precoDisponivel;
    						break;
    					}
    				}
    			}
    			if (preco == null) {
    				throw SKError.registry(TSLevel.ERROR, "COM_E00713", new QuestionException("questionPrecoProduto", gson.toJsonTree(precosProduto)));
    			}
    			if (resposta.manterVlrUnitInformado != null) {
    				preco.manterVlrUnitInformado = resposta.manterVlrUnitInformado;
    			}

    			// All PRECOBASE children are removed first so a single one remains with the chosen
    			// price's base.
    			if(preco.precoBase != null) {
    				produto.removeChildren("PRECOBASE");
    				XmlUtils.setChildDouble(produto, "PRECOBASE", preco.precoBase);
    			}
    			calcularValoresProduto(produto, preco, qtdProduto, histConsumo, false, false);
    		}
    	} else {
    		// precoPainelPersonalizado is passed on only here; the other paths force it false.
    		calcularValoresProduto(produto, precosProduto.get(0), qtdProduto, histConsumo, false, precoPainelPersonalizado);
    	}
    }
    
    /**
     * Chooses how the line is valued: a fresh price query when dynamic pricing or taxes are on, a
     * merge into a matching line when grouping similar items, or a direct calculation. qtdProd,
     * adjusted for history, is used only by the first path.
     */
    private void calcularValoresProduto(Element produto, PrecoProduto preco, double qtdProduto, boolean histConsumo,
            boolean apenasAtualizarProduto, boolean precoPainelPersonalizado) throws Exception {
        
        double qtdProd = qtdProduto;
        if (histConsumo) {
            qtdProd = XmlUtils.getChildAsDouble(produto, "QTDPRODUTO");
        }

        if (calcularPrecoDinamico || mostrarImpostosNaConsultaProdutos) {
            recalcularPreco(produto, preco, qtdProd, histConsumo, false, false);
        } else if(agruparItensSemelhantes){
        	// Items flagged TEMDESCQTD "S" are requoted because the total quantity can change the
        	// price.
        	if("S".equals(XmlUtils.getChildAsString(produto, "TEMDESCQTD"))){
            	recalcularPreco(produto, preco, qtdProduto, histConsumo, false, false);
        	} else{
	        	// Example: the cart line holds 3 and 2 are added, so the existing line is updated
	        	// to 5 with apenasAtualizarProduto true instead of a new line being inserted.
	        	Element produtoRepetido = getProdutoRepetido(produtos, produto);
	        	if (produtoRepetido != null) {
	        		qtdProduto += XmlUtils.getChildAsDouble(produtoRepetido, "QTDPRODUTO");
					// The merged line takes the new item's ORIGEM and PRODUTOPESQUISADO, or loses
					// them when the new item has none.
					if(XmlUtils.getAttrAsString(produto, "ORIGEM") != null){
						XmlUtils.setAttrString(produtoRepetido, "ORIGEM", XmlUtils.getAttrAsString(produto, "ORIGEM"));
					} else{
						produtoRepetido.removeAttribute("ORIGEM");
					}
					if(XmlUtils.getAttrAsString(produto, "PRODUTOPESQUISADO") != null){
						XmlUtils.setAttrString(produtoRepetido, "PRODUTOPESQUISADO", XmlUtils.getAttrAsString(produto, "PRODUTOPESQUISADO"));
					} else{
						produtoRepetido.removeAttribute("PRODUTOPESQUISADO");
					}
				}
	        	if (produtoRepetido != null) {
		        	doCalcularValoresProduto(produtoRepetido, preco, qtdProduto, histConsumo, produtoRepetido != null, false,precoPainelPersonalizado);
	        	} else{
		        	doCalcularValoresProduto(produto, preco, qtdProduto, histConsumo, produtoRepetido != null, false, precoPainelPersonalizado);
	        	}
        	}
        } else {
            doCalcularValoresProduto(produto, preco, qtdProduto, histConsumo, apenasAtualizarProduto, false, precoPainelPersonalizado);
        }
    }
    
    /**
     * Requotes prices for the total quantity and values the line with the matching price. Example:
     * a matching line holds 4 and 2 are added, so QTDNEG is 6 and the existing line is updated;
     * with editandoPelaGrade the quantity is taken as given.
     */
    private void recalcularPreco(Element produto, PrecoProduto preco, double qtdProduto, boolean histConsumo, boolean editandoPelaGrade, boolean usarPrecoInformado) throws Exception {
    	Element produtoRepetido = getProdutoRepetido(produtos, produto);
        if (!editandoPelaGrade) {
            if (produtoRepetido != null) {
                qtdProduto += XmlUtils.getChildAsDouble(produtoRepetido, "QTDPRODUTO");
            }
        }
        
        Element criterio = new Element("criterio");
    	criterio.setAttribute("RESOURCEID", resourceID);
    	criterio.setAttribute("CODPROD", XmlUtils.getChildAsString(produto, "CODPROD"));
    	if (nutab != null) {
    		criterio.setAttribute("NUTAB", nutab.toString());
    	}

        if(!isNuNotaFake){
    		criterio.setAttribute("NUNOTA", nuNota.toString());
    	}
    	// CODVOL comes from the element, so the overrides applied in addProdutosNoCarrinho decide
    	// the quoted volume.
    	criterio.setAttribute("CODVOL", XmlUtils.getChildAsString(produto, "CODVOL"));
    	criterio.setAttribute("QTDNEG", Double.toString(qtdProduto));

        // The typed description and value are sent as precoInformado only when the caller asks for
        // it and taxes are shown.
        if (usarPrecoInformado && mostrarImpostosNaConsultaProdutos) {
        	criterio.addContent(new Element("precoInformado")
	                .setAttribute("descricao", XmlUtils.getChildAsString(produto, "PRECOSELECIONADO") != null ? XmlUtils.getChildAsString(produto, "PRECOSELECIONADO") : "")
	                .setAttribute("valor", XmlUtils.getChildAsString(produto, "PRECOUSADO") != null ? XmlUtils.getChildAsString(produto, "PRECOUSADO") : "")
	    	);
        }
    	
    	ServiceContext ctxGetDetalhesPreco = new ServiceContext(ctx.getHttpRequest());
        ctxGetDetalhesPreco.setAutentication(ctx.getAutentication());
        ctxGetDetalhesPreco.setRequestBody(new Element("requestBody").addContent(criterio));
        consultaProdutosSP.getDetalhesPrecos(ctxGetDetalhesPreco);
        Element produtoTemp = ctxGetDetalhesPreco.getBodyElement().getChild("produto");
        
        List<PrecoProduto> precos = new ArrayList<>();
        PrecoProduto prec;
        Map<String, Double> precosPromocao = new HashMap<>();
        for(Element precoCorrente : XMLUtils.SimpleXPath.selectNodes(produtoTemp, "precos/preco")){
        	prec = new PrecoProduto();
        	prec.nome = XmlUtils.getChildAsString(precoCorrente, "DESCRICAO");
        	prec.descricao = XmlUtils.getChildAsString(precoCorrente, "DESCRICAO");
        	prec.valor = XmlUtils.getChildAsDouble(precoCorrente, "VALOR");
        	prec.valorPromocional = null;
        	
        	if(mostrarImpostosNaConsultaProdutos){
                if (XmlUtils.getChildAsString(precoCorrente, "VALORIPI") != null) {
                	prec.valorIpi = XmlUtils.getChildAsDouble(precoCorrente, "VALORIPI");
                }
                
                if (XmlUtils.getChildAsString(precoCorrente, "VALORICMSST") != null) {
                	prec.valorIcmsSt = XmlUtils.getChildAsDouble(precoCorrente, "VALORICMSST");
                }
                
                if (XmlUtils.getChildAsString(precoCorrente, "VALORCOMIMPOSTOS") != null) {
                	prec.valorComImpostos = XmlUtils.getChildAsDouble(precoCorrente, "VALORCOMIMPOSTOS");
            	}
            }
        	
        	// Promotional values are keyed by description and attached after the loop to prices
        	// whose nome matches.
        	if (XmlUtils.getChildAsString(precoCorrente, "PROMOCAO") != null) {
                precosPromocao.put(XmlUtils.getChildAsString(precoCorrente, "DESCRICAO"), XmlUtils.getChildAsDouble(precoCorrente, "PROMOCAO"));
            }
        	precos.add(prec);
        }
   
        // Adiciona os valores promocionais ao preço
        if (precosPromocao != null) {
        	List<PrecoProduto> newPrecos = new ArrayList<>();
        	for (PrecoProduto precosCorrente : precos) {
        		if ( precosPromocao.get(precosCorrente.nome) != null ) {
        			precosCorrente.valorPromocional = precosPromocao.get(precosCorrente.nome);
        		}
        		newPrecos.add(precosCorrente);
        	}
        	precos = newPrecos;
        }
        
        // If no queried price has the same description, the price passed in is kept unchanged.
        if(preco.descricao != null){
        	for(PrecoProduto pre : precos){
        		if(preco.descricao.equals(pre.descricao)){
        			preco = pre;
        			break;
        		}
        	}
        }

        // This path always uses precoPainelPersonalizado false.
        if (produtoRepetido != null) {
        	doCalcularValoresProduto(produtoRepetido, preco, qtdProduto, histConsumo, produtoRepetido != null, editandoPelaGrade, false);
    	} else{
        	doCalcularValoresProduto(produto, preco, qtdProduto, histConsumo, produtoRepetido != null, editandoPelaGrade, false);
    	}
    }
    
    /**
     * Packs the values into ParamsAtProdCarrinho, taking a simulated discount from DESC_Simulado
     * and filling a missing base price from PRECOBASE. Inserting is the inverse of
     * apenasAtualizarProduto. Filling precoBase changes the shared PrecoProduto object.
     */
    private void doCalcularValoresProduto(Element produto, PrecoProduto preco, double qtdProduto, boolean histConsumo, 
    		boolean apenasAtualizarProduto, boolean editandoPelaGrade,boolean precoPainelPersonalizado) throws Exception{
    	ParamsAtProdCarrinho params = new ParamsAtProdCarrinho();
    	
    	params.produto = produto;
    	params.preco = preco;
    	params.qtdProduto = qtdProduto;
    	params.histConsumo = histConsumo;
    	
		params.incluindoTGFCAC = true;
		
    	params.inserindo = !apenasAtualizarProduto;
    	params.apenasAtualizarProduto = apenasAtualizarProduto;
    	params.editandoPelaGrade = editandoPelaGrade;
    	params.precoPainelPersonalizado = precoPainelPersonalizado;
    	params.nuNota = nuNota;
    	
    	if(XmlUtils.getChildAsString(produto, "DESC_Simulado") != null) {
    		params.PERCDESC = XmlUtils.getChildAsDouble(produto, "DESC_Simulado");
    	}
    	
    	if (XmlUtils.getChildAsString(produto, "PRECOBASE") != null && params.preco.precoBase == null) {
			params.preco.precoBase = XmlUtils.getChildAsDouble(produto, "PRECOBASE");
		}
    	
    	// paramsCopy is the same object as params, not a copy. Items with TIPCONTEST "G" go
    	// through grid inclusion unless the edit comes from the grid.
    	if (!"G".equals(XmlUtils.getChildAsString(produto, "TIPCONTEST")) || editandoPelaGrade) {
    		ParamsAtProdCarrinho paramsCopy = params;
    		paramsCopy.incluindoTGFCAC = true;
        	paramsCopy.inserindo = !apenasAtualizarProduto;
			atualizaProduto(paramsCopy);
		} else {
			incluirProdutoPorModeloGrade(params, produto);
		}
    }
    
    /**
     * Without an answer, fetches the product's grid and throws question COM_E00714 with it. With
     * the answer, each row sets lot, quantity and origin location on the same element and writes
     * it through atualizaProduto; each write detaches the element into a new request.
     */
    private void incluirProdutoPorModeloGrade(ParamsAtProdCarrinho params, Element produto) throws Exception {
    	
    	if ("G".equals(XmlUtils.getChildAsString(produto, "TIPCONTEST"))) {
    		
    		if (!answerLocalControle) {
    			Element requestBodyRetornaGradeProduto = new Element("requestBody");
    			// codProd is formatted with Double.toString, so the criterion carries a decimal
    			// form such as "15.0".
    			requestBodyRetornaGradeProduto.addContent(new Element("criterio").setAttribute("resourceID",resourceID)
    	    			.setAttribute("CODPROD", Double.toString(codProd)));
    	    	
    	    	ServiceContext ctxRetornaGradeProduto = new ServiceContext(ctx.getHttpRequest());
    	        ctxRetornaGradeProduto.setAutentication(ctx.getAutentication());
    	        ctxRetornaGradeProduto.setRequestBody(requestBodyRetornaGradeProduto);
    	        consultaProdutosSP.getRetornaGradeProduto(ctxRetornaGradeProduto);
    	        
    	        Element grade = XMLUtils.SimpleXPath.selectSingleNode(ctxRetornaGradeProduto.getBodyElement(), "grade");
    			
    			throw SKError.registry(TSLevel.ERROR, "COM_E00714", new QuestionException("questionLocalControle", Json2XMLParser.elementToJson(grade)));
			}
    		
    		JsonArray itens = ctx.getJsonRequestBody().getAsJsonArray("answerLocalControle");
			Iterator<JsonElement> iter = itens.iterator();
			JsonObject item = null;
			
			params.incluindoTGFCAC = true;
			params.inclusaoModeloGradeProduto = true;
			
			while (iter.hasNext()) {
				item = iter.next().getAsJsonObject();

				XmlUtils.setChildStringNoTrim(produto, "CONTROLE", item.get("CONTROLE").getAsString());
				XmlUtils.setChildStringNoTrim(produto, "QTDPRODUTO", item.get("QTDPROD").getAsString());

				XmlUtils.setChildStringNoTrim(produto, "CODLOCALORIG", item.get("CODLOCALORIG").getAsString());
				
				// CODLOCAL is filled only when missing, so the first row's location stays on the
				// element for later rows.
				if (XmlUtils.getChildAsStringNoTrim(produto, "CODLOCAL") == null) {
					XmlUtils.setChildStringNoTrim(produto, "CODLOCAL", item.get("CODLOCALORIG").getAsString());
				}
				
				XmlUtils.setChildStringNoTrim(produto, "SEQCAC", "");
				
				params.produto = produto;
				// The row quantity is set again here because atualizaProduto writes QTDPRODUTO
				// from params.qtdProd.
				params.qtdProduto = Double.parseDouble(item.get("QTDPROD").getAsString());

				atualizaProduto(params);
			}
		}
    }
    
    /**
     * Computes the line values from the chosen price and quantity, writes PRECOTOTAL, PRECOUSADO,
     * QTDPRODUTO, the selected price and tax totals onto the element, and sends it to the cart.
     */
    private void atualizaProduto(ParamsAtProdCarrinho params) throws Exception {
    	params.qtdProd = params.qtdProduto;
        if (params.histConsumo) {
            params.qtdProd = XmlUtils.getChildAsDouble(params.produto, "QTDPRODUTO");
        }
        
        Double precoUsadoObj = getPrecoUsado(params.produto, params.preco, params.histConsumo, params.precoPainelPersonalizado);

        // A missing price is recorded in precoNull and valued as 0, which also forces the plain
        // branch below.
        params.precoNull = (precoUsadoObj == null);        
        params.precoUsado = (precoUsadoObj != null) ? precoUsadoObj : 0;
        
        // PRECOTOTAL is written from this before any discount split. Example: effective price 8
        // and quantity 3 give 24.
        params.valorTotalProduto = (params.precoUsado * params.qtdProd);

        Double taxaAcrescTipNeg = 1D;
        Double precoUsado = 0.0;

        // Example: TIPTAXA "U" with TAXAJURO 2 gives a factor of 1.02 on the stored unit price.
        if (!usaPrecoTop && contextoTipNeg != null && "U".equals(contextoTipNeg.get("TIPTAXA").getAsString())) {
            taxaAcrescTipNeg += (contextoTipNeg.get("TAXAJURO").getAsDouble() / 100);
        }

        XmlUtils.setChildDouble(params.produto, "PRECOTOTAL", params.valorTotalProduto);

        // && binds before ||, so this is (both discount parameters off) or a typed unit price or a
        // missing price.
        if (!MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos") 
                && !MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume")
                || editandoVlrUnit || params.precoNull) {
            precoUsado = params.precoNull ? 0D : (params.precoUsado * taxaAcrescTipNeg);
        } else {

            BigDecimal precoBase = BigDecimalUtil.getValueOrZero(
                    (params != null && params.preco != null && params.preco.precoBase != null) ? BigDecimal.valueOf(params.preco.precoBase) : BigDecimal.ZERO);
            // Example: list value 10, effective promo price 8 and quantity 3 give a discount of 6;
            // with a base price of 12 the discount is (12 - 8) x 3 = 12.
            BigDecimal desconto = (BigDecimal.valueOf((params.preco.precoBase == null ? params.preco.valor : params.preco.precoBase)))
                    .subtract(BigDecimal.valueOf(precoUsadoObj)).multiply(BigDecimal.valueOf(params.qtdProd));

            if (MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos")) {
	            // With a promotion the list value replaces the effective price; VALORCOMIMPOSTOS
	            // below uses this replaced value.
	            if (params.preco.valorPromocional != null && params.preco.valorPromocional > 0D) {
	                params.precoUsado = params.preco.valor;
	            }

	            // When the effective price gives no discount but the base exceeds the list value,
	            // the gap becomes the discount. Example: base 12, value 10, quantity 2 give 4, and
	            // the base becomes params.precoUsado.
	            if (desconto.compareTo(BigDecimal.ZERO)==0 && precoBase.compareTo(BigDecimal.ZERO)>0 && precoBase.compareTo(BigDecimal.valueOf(params.preco.valor))>0){
	                desconto = BigDecimal.valueOf((params.preco.precoBase)).subtract(BigDecimal.valueOf(params.preco.valor)).multiply(BigDecimal.valueOf(params.qtdProd));
	                if(desconto.compareTo(BigDecimal.ZERO) > 0) {
		                params.precoUsado = params.preco.precoBase;
	                }
	            }
                // O preco usado = ao preco base
	            precoUsado = (params.preco.precoBase == null ? params.preco.valor : params.preco.precoBase) * taxaAcrescTipNeg;
	            // Under cart discounts PRECOUSADO keeps the base or list price and the difference
	            // goes to DESCTOTAL, which onEditEnd subtracts from PRECOTOTAL.
	            XmlUtils.setChildDouble(params.produto, "DESCTOTAL", desconto.doubleValue());
            } else {
            	// Under per-volume promotions alone the effective price is stored and DESCTOTAL is
            	// not written.
            	precoUsado = params.precoUsado * taxaAcrescTipNeg;
            }
        }
      
    	XmlUtils.setChildStringNoTrim(params.produto, "PRECOUSADO", precoUsado.toString());
        XmlUtils.setChildDouble(params.produto, "QTDPRODUTO", params.qtdProd);

        if (params.preco != null) {
    		XmlUtils.setChildStringNoTrim(params.produto, "PRECOSELECIONADO", params.preco.descricao);
    	} else {
    		params.produto.removeChild("PRECOSELECIONADO");
    	}
    
    	// Example: IPI 0.5 per unit and quantity 3 give VALORTOTALIPI 1.5; VALORCOMIMPOSTOS adds
    	// price, IPI and ST per unit rounded to DECVLR, and its total is rounded to two places.
    	if (params.preco != null && mostrarImpostosNaConsultaProdutos) {
            double vlrIpi = 0, vlrIpiTotal = 0;
            double vlrIcmsSt = 0, vlrIcmsStTotal = 0;
            double vlrComImpostos = 0, vlrComImpostosTotal = 0;
    		
    		if (params.preco.valorIpi != null) {
    			vlrIpi = params.preco.valorIpi;
    			vlrIpiTotal = NumberUtils.round((vlrIpi * params.qtdProd), 2);
    			XmlUtils.setChildDouble(params.produto, "VALORIPI", vlrIpi);
				XmlUtils.setChildDouble(params.produto, "VALORTOTALIPI", vlrIpiTotal);
    		}
    		if (params.preco.valorIcmsSt != null) {
    			vlrIcmsSt = params.preco.valorIcmsSt;
    			vlrIcmsStTotal = NumberUtils.round((vlrIcmsSt * params.qtdProd), 2);
    			XmlUtils.setChildDouble(params.produto, "VALORICMSST", vlrIcmsSt);
				XmlUtils.setChildDouble(params.produto, "VALORTOTALICMSST", vlrIcmsStTotal);
    		}

            vlrComImpostos = NumberUtils.round(NumberUtils.numberOrZero(params.precoUsado) + vlrIpi + vlrIcmsSt, XmlUtils.getChildAsInt(params.produto, "DECVLR"));
            vlrComImpostosTotal = NumberUtils.round((vlrComImpostos * params.qtdProd), 2);

			XmlUtils.setChildDouble(params.produto, "VALORCOMIMPOSTOS", vlrComImpostos);
			XmlUtils.setChildDouble(params.produto, "VALORTOTALCOMIMPOSTOS", vlrComImpostosTotal);
    	}

        if (params.preco != null) {
            // Written as "true" only when the price explicitly holds true; NUTAB is set only from
            // prices that carry a table, as getPrecos builds them.
            XmlUtils.setChildString(params.produto, "MANTERVLRUNITINFORMADO", Boolean.toString(params.preco.manterVlrUnitInformado != null && params.preco.manterVlrUnitInformado));
            if (params.preco.nuTab != null) {
                XmlUtils.setChildInt(params.produto, "NUTAB", params.preco.nuTab);
            }
        }

    	incluirAlterarCarrinho(params);
    }

    /**
     * Sends one line to the cart with insert or update mode, order number, grid flag, typed
     * discount ("0" when absent) and promotional value (empty when absent). The element is
     * detached from its current parent and moved into the request. paramsProdCar.nuNota is unboxed
     * and must be set.
     */
    private void incluirAlterarCarrinho(ParamsAtProdCarrinho paramsProdCar) throws Exception{
		Element params = new Element("params");
		
		params.setAttribute("inserindo", Boolean.toString(paramsProdCar.inserindo));
		params.setAttribute("nuNota", paramsProdCar.nuNota.toString());
        params.setAttribute("isNuNotaFake", Boolean.toString(isNuNotaFake));
		params.setAttribute("inclusaoModeloGradeProduto", Boolean.toString(paramsProdCar.inclusaoModeloGradeProduto));
		params.setAttribute("percDesc", paramsProdCar.PERCDESC != null ? paramsProdCar.PERCDESC.toString() : "0");
		params.setAttribute("valorPromocional", (paramsProdCar.preco != null && paramsProdCar.preco.valorPromocional != null) ? paramsProdCar.preco.valorPromocional.toString() : "");
		
		params.addContent(paramsProdCar.produto.detach());
		
		ServiceContext ctxIncluirAlterar = new ServiceContext(ctx.getHttpRequest());
		ctxIncluirAlterar.setAutentication(ctx.getAutentication());
		ctxIncluirAlterar.setRequestBody(new Element("requestBody").addContent(params));
		
		// The write runs on a new bean instance through CallableServiceWithTran, not on the
		// injected consultaProdutosSP.
		ConsultaProdutosSPBean inst = new ConsultaProdutosSPBean();
		CallableServiceWithTran callable = new CallableServiceWithTran("sessionContext");
		callable.call(inst, "incluirAlterarCarrinho", ctxIncluirAlterar);
    }
    
    /**
     * Removes one cart line identified by its SEQCAC, sent in the "produtos" attribute.
     */
    private void removerItemCarrinho(BigDecimal seqCac, BigDecimal nuNota) throws Exception{
    	Element params = new Element("params");

    	params.setAttribute("nuNota", nuNota.toString());
        params.setAttribute("isNuNotaFake", Boolean.toString(isNuNotaFake));

    	params.setAttribute("produtos", seqCac.toString());
    	
    	ServiceContext ctxRemoveItem = new ServiceContext(ctx.getHttpRequest());
		ctxRemoveItem.setAutentication(ctx.getAutentication());
		ctxRemoveItem.setRequestBody(new Element("requestBody").addContent(params));

		ConsultaProdutosSPBean inst = new ConsultaProdutosSPBean();
		CallableServiceWithTran callable = new CallableServiceWithTran("sessionContext");
		callable.call(inst, "removerItemCarrinho", ctxRemoveItem);
    }
    
    /**
     * Loads the cart without reading a JSON body: only context, order number and its kind are set,
     * but consultaProdutosSP must already be present.
     */
    public Element loadCarrinho(ServiceContext ctx, Integer nuNota, boolean isNuNotaFake) throws Exception {
        this.nuNota = nuNota;
        this.isNuNotaFake = isNuNotaFake;

        this.ctx = ctx;

        return loadProdutosCarrinho();
    }

    /**
     * Returns a new responseBody holding the items, additional totals and cart totals moved out of
     * the query's response.
     */
    private Element loadProdutosCarrinho() throws Exception{
        Element params = new Element("params");
        params.setAttribute("nuNota", nuNota.toString());
        params.setAttribute("isNuNotaFake", Boolean.toString(isNuNotaFake));
        
        ServiceContext ctxLoadCarrinho = new ServiceContext(ctx.getHttpRequest());
		ctxLoadCarrinho.setAutentication(ctx.getAutentication());
		ctxLoadCarrinho.setRequestBody(new Element("requestBody").addContent(params));
		
        consultaProdutosSP.getCarrinhoIniciado(ctxLoadCarrinho);
        
        Element responseBody = new Element("responseBody");
        responseBody.addContent(ctxLoadCarrinho.getBodyElement().getChild("produtosCarrinho").detach()); 
        responseBody.addContent(ctxLoadCarrinho.getBodyElement().getChild("totalizadoresAdicionais").detach());
        responseBody.addContent(ctxLoadCarrinho.getBodyElement().getChild("totaisCarrinho").detach());
        
        return responseBody;
    }
    
    /**
     * Normally returns the promotional price when it applies and is positive, else the list value;
     * for history or a custom panel price it reuses the element's PRECOUSADO. A null price yields
     * null, which atualizaProduto treats as zero.
     */
    private Double getPrecoUsado(Element produto, PrecoProduto preco, boolean histConsumo, boolean precoPainelPersonalizado) throws  Exception{
    	
        Double precoUsado = null;

    	if (!histConsumo && !precoPainelPersonalizado) {
    		if (preco == null) {
    			return null;
    		}
    		
    		boolean usaPrecoPromocional = true;
    		// With promotions by location, the promotion applies only when CODLOCAL equals
    		// CODLOCALPROMOCAO, both absent counting as equal. Example: 101 and 101 use the
    		// promotion; 102 and 101 use the list value.
    		if(habilitaDescPromoPorLocal){
    			boolean aplicaDescontoPorLocal = preco.codLocalPromocao != null;
    			if(XmlUtils.getChildAsStringNoTrim(produto, "CODLOCAL") != null){
    				aplicaDescontoPorLocal = true;
    			}
    			if(XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO") != null){
    				aplicaDescontoPorLocal = true;
    			}
    			if(aplicaDescontoPorLocal){
    				usaPrecoPromocional = isEqual(XmlUtils.getChildAsStringNoTrim(produto, "CODLOCAL"), XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO"));
    			}
    		}
    		
    		if (usaPrecoPromocional && preco.valorPromocional != null && preco.valorPromocional > 0) {
    			precoUsado = preco.valorPromocional;
    		} else {
    			precoUsado = preco.valor;
    		}
    		
    	} else {
    		precoUsado = XmlUtils.getChildAsDouble(produto, "PRECOUSADO");
    	}

        // Example: TIPJURO "I", TIPTAXA "E" and TAXAJURO 5 turn 100 into 95, rounded to DECVLR
        // places.
        if(!usaPrecoTop && contextoTipNeg != null &&
                contextoTipNeg.has("TAXAJURO") &&
                contextoTipNeg.get("TAXAJURO").getAsDouble() > 0 &&
                "I".equals(contextoTipNeg.get("TIPJURO").getAsString()) &&
                "E".equals(contextoTipNeg.get("TIPTAXA").getAsString())) {
            precoUsado = precoUsado * (1 - (contextoTipNeg.get("TAXAJURO").getAsDouble() / 100));
            precoUsado = NumberUtils.round(precoUsado, XmlUtils.getChildAsInt(produto, "DECVLR"));
        }
    	return precoUsado;
    }
    
    /**
     * Removes quantity starting from the first line with the same code, whatever its location or
     * lot. Example: lines of 2 then 3 and removing 4: the first gives -2, so it is deleted, the
     * cart reloaded, and 2 removed from the next matching line, leaving 1. A zero remainder
     * recurses with 0 and stops.
     */
    private void removerProduto(int codProd, double qtdRemover) throws Exception{

        if (qtdRemover <= 0) return;

        Element prodRemover = null;
        for (Element produto : produtos) {
            if  (XmlUtils.getChildAsInt(produto, "CODPROD") == codProd) {
                prodRemover = produto;
                break;
            }
        }

        if (prodRemover != null) {
            double qtdProdCarrinho = XmlUtils.getChildAsDouble(prodRemover, "QTDPRODUTO");
            double saldo = qtdProdCarrinho - qtdRemover;

            if(saldo > 0){
                PrecoProduto preco = new PrecoProduto();
                preco.descricao = XmlUtils.getChildAsString(prodRemover, "PRECOSELECIONADO");
                preco.valor = XmlUtils.getChildAsDouble(prodRemover, "PRECOUSADO");

                // The line is itself in produtos, so merge and requote paths add its QTDPRODUTO to
                // the new amount; zeroing it first keeps the result equal to saldo.
                XmlUtils.setChildDouble(prodRemover, "QTDPRODUTO", 0.0);

                calcularValoresProduto(prodRemover, preco, saldo, false, true, false);
            } else{
                produtos.remove(prodRemover);
                removerItemCarrinho(XmlUtils.getChildAsBigDecimal(prodRemover, "SEQCAC"), XmlUtils.getChildAsBigDecimal(prodRemover, "NUNOTA"));
                loadProdutos();
                removerProduto(codProd, Math.abs(saldo));
            }
        }
    }

    /**
     * Returns the first cart line equal on code, location, lot and volume, or null.
     */
    private static Element getProdutoRepetido(List<Element> produtos, Element produto){
    	for(Element item : produtos){
    		if(isProdutoIgual(item, produto)){
    			return item;
    		}
    	}
    	return null;
    }
    
    /**
     * Compares the child text of CODPROD, CODLOCAL, CONTROLE and CODVOL; a field missing on both
     * sides counts as equal.
     */
    private static boolean isProdutoIgual(Element prodA, Element prodB){
    	boolean igual = false;
    	
    	if(prodA != null && prodB != null){
    		igual = isEqual(getValueProduto(prodA, "CODPROD"), getValueProduto(prodB, "CODPROD"));
    		igual = igual && isEqual(getValueProduto(prodA, "CODLOCAL"), getValueProduto(prodB, "CODLOCAL"));
    		igual = igual && isEqual(getValueProduto(prodA, "CONTROLE"), getValueProduto(prodB, "CONTROLE"));
    		igual = igual && isEqual(getValueProduto(prodA, "CODVOL"), getValueProduto(prodB, "CODVOL"));
    	}
    	
    	return igual;
    }
    
	private static String getValueProduto(Element vo, String fieldName) {
		return XmlUtils.getChildAsString(vo, fieldName);
	}
	
	private static boolean isEqual(String a, String b){
		if(a == null && b == null) return true;
		return (a != null && b != null) && a.equals(b);
	}
	
	/**
	 * qtdItensCarrinho counts lines, while qtdTotalCarrinho sums their quantities.
	 */
	public static Element calcularTotaisCarrinho(Collection<Element> produtos) throws MGEModelException{
		
		double qtdTotalCarrinho = 0;
		double valorTotalCarrinho = 0;
		double valorTotalImpCarrinho = 0;
		double valorTotalDescCarrinho = 0;

		for(Element produto : produtos){
            qtdTotalCarrinho += XmlUtils.getChildAsDouble(produto, "QTDPRODUTO");
            valorTotalCarrinho += XmlUtils.getChildAsDouble(produto, "PRECOTOTAL");
            valorTotalDescCarrinho += XmlUtils.getChildAsDouble(produto, "DESCTOTAL");
            valorTotalImpCarrinho += XmlUtils.getChildAsDouble(produto, "VALORTOTALCOMIMPOSTOS");
        }
        Element totaisCarrinho = new Element("totaisCarrinho");
        XmlUtils.setAttrInt(totaisCarrinho, "qtdItensCarrinho", produtos.size());
        XmlUtils.setAttrDouble(totaisCarrinho,"valorTotalCarrinho", valorTotalCarrinho);
        XmlUtils.setAttrDouble(totaisCarrinho,"qtdTotalCarrinho", qtdTotalCarrinho);
        XmlUtils.setAttrDouble(totaisCarrinho,"valorTotalDescCarrinho", valorTotalDescCarrinho);
        XmlUtils.setAttrDouble(totaisCarrinho,"valorTotalComImpCarrinho", valorTotalImpCarrinho);
        
		return totaisCarrinho;
	}
	
	/**
	 * Builds the price list from product children whose name contains "Preço" and which appear in
	 * a metadata line. "_IMPOSTO" columns are skipped, "_PROMO" columns store a positive value
	 * under the base column name, and other columns become prices whose description comes from the
	 * metadata line. Promotions are attached after the loop, so column order does not matter.
	 */
	private List<PrecoProduto> getPrecos(Element produto) throws Exception {
		List<PrecoProduto> precosProduto = new ArrayList<>();
		List<PrecoProduto> newPrecos = new ArrayList<>();
		Map<String, Double> precosAgrupar = new HashMap<>();
		PrecoProduto preco;
		List<Element> colunas = produto.getChildren();
		List<Element> linhas = produtoMetadata.getChildren("linha");

		for (Element coluna : colunas) {
			String nomeColuna = coluna.getName();
			if (nomeColuna.indexOf("Preço") > -1) {
				for (Element linha : linhas) {
					if ((linha.getChild(nomeColuna) != null) && !(nomeColuna.indexOf("_IMPOSTO") > -1)) {
						// Armazena o valor dos descontos para aplicar aos preços
						if (nomeColuna.indexOf("_PROMO") > -1) {
							if (XmlUtils.getText(coluna) != null && XmlUtils.getTextAsDouble(coluna) > 0) {
								precosAgrupar.put(nomeColuna.replace("_PROMO", ""), XmlUtils.getTextAsDouble(coluna));
							}
							// A promotion column leaves the line loop even when its value is not
							// positive, so it never becomes a price.
							break;
						}

						preco = new PrecoProduto();
						preco.descricao = XMLUtils.SimpleXPath.selectSingleNode(linha, nomeColuna + "/DESCRICAO")
								.getTextTrim();
						preco.valor = XmlUtils.getTextAsDouble(coluna);
						preco.valorPromocional = null;
						preco.nome = nomeColuna;
                        if (XmlUtils.getAttrAsString(coluna, "NUTAB") != null) {
                            preco.nuTab = XmlUtils.getAttrAsInt(coluna, "NUTAB");
                        }
                        if (XmlUtils.getAttrAsString(coluna, "PRECOBASE_" + nomeColuna) != null) {
                            preco.precoBase = XmlUtils.getAttrAsDouble(coluna, "PRECOBASE_" + nomeColuna);
                        }

						if (habilitaDescPromoPorLocal
								&& (XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO") != null)) {
							preco.codLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "CODLOCALPROMOCAO");
							preco.descrLocalPromocao = XmlUtils.getChildAsStringNoTrim(produto, "DESCRLOCALPROMOCAO");
						}

						if (mostrarImpostosNaConsultaProdutos) {
							if (XmlUtils.getAttrAsString(coluna, "VALORIPI") != null) {
								preco.valorIpi = XmlUtils.getAttrAsDouble(coluna, "VALORIPI");
							}

							if (XmlUtils.getAttrAsString(coluna, "VALORICMSST") != null) {
								preco.valorIcmsSt = XmlUtils.getAttrAsDouble(coluna, "VALORICMSST");
							}

							if (XmlUtils.getAttrAsString(coluna, "VALORCOMIMPOSTOS") != null) {
								preco.valorComImpostos = XmlUtils.getAttrAsDouble(coluna, "VALORCOMIMPOSTOS");
							}
						}
						precosProduto.add(preco);

						// Only the first metadata line holding the column produces a price, so
						// each column yields at most one.
						break;
					}
				}
			}
		}

		/*Adiciona os valores promocionais ao preço*/
		for (PrecoProduto precosCorrente : precosProduto) {
			// Matches on nome, the column name, which is what the "_PROMO" suffix was stripped to.
			if ( precosAgrupar.get(precosCorrente.nome) != null ) {
				precosCorrente.valorPromocional = precosAgrupar.get(precosCorrente.nome);
			}
			newPrecos.add(precosCorrente);
		}
		precosProduto = newPrecos;
		return precosProduto;
	}
}
