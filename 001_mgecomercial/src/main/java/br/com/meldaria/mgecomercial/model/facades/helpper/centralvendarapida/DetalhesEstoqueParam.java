/*
 * Loads the stock-detail settings for a quick-sale product lookup from an XML criteria element,
 * and carries them together with extra state that callers set later. The constructor reads a few
 * values straight from the criteria. It takes the layout flags from the "detalhesEstoque" child of
 * a CONFIG element. That element is built from the LayoutVendaRapida record named by NULAYOUT, or
 * from the default XML when NULAYOUT is absent. buildDimensoesGrade can run only after setProdVO,
 * because it reads the grid dimensions from the product's grid configuration.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class DetalhesEstoqueParam {
	private BigDecimal codProd;
	private BigDecimal nuCVR;
	/**
	 * The constructor never fills this; it stays null until setCodUsuLogado is called.
	 */
	private BigDecimal codUsuLogado;
	private BigDecimal codEmp;
	private BigDecimal codParc;
	private String codVol;
	
	// PARAMETROS SIMULANDO OS PARÂMETROS DE LAYOUT DA VENDA RÁPIDA
	private boolean mostrarEstPorEmp, mostrarEstPorParc, consGrupoSoma, mostrarControle, mostrarLocal, usaDecCadProd, levarQtdCarrinho, estDispoMaiorZero;
	private boolean estMaiorZero;	
	/**
	 * Read straight from the criteria element, like temWMS, so the chosen layout has no effect on
	 * it.
	 */
	private boolean mandarVolumes;
	
	private boolean temWMS;
	
	private boolean apenasEmpresaDaNota;
	
	/**
	 * subSelect and alias are not filled by the constructor; callers set them before they are
	 * read.
	 */
	private boolean subSelect;
	private String alias;
	
	/**
	 * Supplied from outside through setJdbcWrapper; null until then.
	 */
	private JdbcWrapper jdbcWrapper;
	
	/**
	 * Null until setCamposAdicionaisEstoque is called; nothing here fills it.
	 */
	private List<FieldMetadata> camposAdicionaisEstoque;
	private Collection<DynamicVO> dimensoesGrade;
	
	/**
	 * Set at declaration so the facade is ready when the constructor body looks up the layout.
	 * Replacing it later with setDwfFacade does not reload the flags that were already read.
	 */
	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Must be set before buildDimensoesGrade, which dereferences it without a null check.
	 */
	private DynamicVO prodVO;
	
	public DetalhesEstoqueParam(Element criterio) throws Exception {
		this.mandarVolumes = XMLUtils.getContentChildAsBoolean(criterio 	, "MANDARVOLUMES");
		this.temWMS = XMLUtils.getContentChildAsBoolean(criterio				, "TEMWMS");
		
		// The product code comes from the generic VALOR child, not from a CODPROD child.
		this.codProd = XMLUtils.getContentChildAsBigDecimal(criterio				, "VALOR");
		this.nuCVR = XMLUtils.getContentChildAsBigDecimal(criterio				, "NUCVR");
		this.codEmp = XMLUtils.getContentChildAsBigDecimal(criterio				, "CODEMP");
		this.codParc = XMLUtils.getContentChildAsBigDecimal(criterio			, "CODPARC");
		this.codVol = XMLUtils.getContentChildAsString(criterio					, "CODVOL");
		
		BigDecimal nuLayout = XMLUtils.getContentChildAsBigDecimal(criterio		, "NULAYOUT");
		
		Element detalhesEstoque = null;
		
		// A layout number selects a stored layout record; without one the default XML config is
		// used.
		if(nuLayout != null) {
			DynamicVO layoutVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("LayoutVendaRapida", new Object[] {nuLayout});
			detalhesEstoque = buildConfigFromVO(layoutVO);
			
		} else {
			detalhesEstoque = buildConfigDefault();
		}
		
		// When neither source gives a "detalhesEstoque" child, all ten layout flags keep their
		// default of false.
		if(detalhesEstoque != null) {
			// A flag is true only for the exact text "S". For example "S" gives true, while "N",
			// "s" or a missing child gives false.
			this.mostrarEstPorEmp 	= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTEMP"));
			this.mostrarEstPorParc 	= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTESTPARC"));
			this.consGrupoSoma		= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "CONSGRUSOMA"));
			this.mostrarLocal		= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTLOCAL"));
			this.mostrarControle	= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "MOSTCONTROLE"));
			this.usaDecCadProd		= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "USADECCADPROD"));
			this.levarQtdCarrinho	= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "LEVARQTDCARRINHO"));
			this.estDispoMaiorZero	= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTDISMAIORZERO"));
			this.estMaiorZero		= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "ESTMAIORZERO"));
			this.apenasEmpresaDaNota= "S".equals(XMLUtils.getContentChildAsString(detalhesEstoque, "APENASEMPNOTA"));
		}
		
		// Starts as an empty list so getDimensoesGrade is non-null before buildDimensoesGrade
		// runs. It stays empty for products without grid dimensions.
		this.dimensoesGrade = new ArrayList<DynamicVO>();
	}
	
	/**
	 * Reads the grid dimensions from this instance's product and stores them on detEstParam, which
	 * may be a different instance than this one.
	 */
	public void buildDimensoesGrade(DetalhesEstoqueParam detEstParam) {
		DynamicVO configGradeProdVO = this.prodVO.asDymamicVO("ConfiguracaoGradeProduto");
		
		// A product with no grid configuration leaves detEstParam unchanged.
		if(configGradeProdVO != null) {
			Collection<DynamicVO> dimensoesGrade = configGradeProdVO.asCollection("DimensaoGrade");
			
			StringBuffer dimensoesGradeBuff = new StringBuffer();
			if(CollectionUtils.isNotEmpty(dimensoesGrade)) {
				for(DynamicVO dimensaoGradeVO : dimensoesGrade) { 
					if(dimensoesGradeBuff.length() > 0) { dimensoesGradeBuff.append(","); }
					dimensoesGradeBuff.append(dimensaoGradeVO.asString("NOMEATB"));
				}
				
				// Only a non-empty collection is stored; an empty one keeps the target's previous
				// value.
				detEstParam.setDimensoesGrade(dimensoesGrade);
			}
		}
	}

	public Collection<DynamicVO> getDimensoesGrade() {
		return dimensoesGrade;
	}

	public void setDimensoesGrade(Collection<DynamicVO> dimensoesGrade) {
		this.dimensoesGrade = dimensoesGrade;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public DynamicVO getProdVO() {
		return prodVO;
	}

	public void setProdVO(DynamicVO prodVO) {
		this.prodVO = prodVO;
	}

	public JdbcWrapper getJdbcWrapper() {
		return jdbcWrapper;
	}

	public void setJdbcWrapper(JdbcWrapper jdbcWrapper) {
		this.jdbcWrapper = jdbcWrapper;
	}

	public BigDecimal getCodUsuLogado() {
		return codUsuLogado;
	}

	public void setCodUsuLogado(BigDecimal codUsuLogado) {
		this.codUsuLogado = codUsuLogado;
	}

	public EntityFacade getDwfFacade() {
		return dwfFacade;
	}

	public void setDwfFacade(EntityFacade dwfFacade) {
		this.dwfFacade = dwfFacade;
	}

	public boolean isSubSelect() {
		return subSelect;
	}

	public void setSubSelect(boolean subSelect) {
		this.subSelect = subSelect;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<FieldMetadata> getCamposAdicionaisEstoque() {
		return camposAdicionaisEstoque;
	}

	public void setCamposAdicionaisEstoque(List<FieldMetadata> camposAdicionaisEstoque) {
		this.camposAdicionaisEstoque = camposAdicionaisEstoque;
	}

	public boolean isMandarVolumes() {
		return mandarVolumes;
	}

	public void setMandarVolumes(boolean mandarVolumes) {
		this.mandarVolumes = mandarVolumes;
	}

	public boolean isTemWMS() {
		return temWMS;
	}

	public void setTemWMS(boolean temWMS) {
		this.temWMS = temWMS;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public BigDecimal getNuCVR() {
		return nuCVR;
	}

	public void setNuCVR(BigDecimal nuCVR) {
		this.nuCVR = nuCVR;
	}

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public boolean isMostrarEstPorEmp() {
		return mostrarEstPorEmp;
	}

	public void setMostrarEstPorEmp(boolean mostrarEstPorEmp) {
		this.mostrarEstPorEmp = mostrarEstPorEmp;
	}

	public boolean isMostrarEstPorParc() {
		return mostrarEstPorParc;
	}

	public void setMostrarEstPorParc(boolean mostrarEstPorParc) {
		this.mostrarEstPorParc = mostrarEstPorParc;
	}

	public boolean isConsGrupoSoma() {
		return consGrupoSoma;
	}

	public void setConsGrupoSoma(boolean consGrupoSoma) {
		this.consGrupoSoma = consGrupoSoma;
	}

	public boolean isMostrarControle() {
		return mostrarControle;
	}

	public void setMostrarControle(boolean mostrarControle) {
		this.mostrarControle = mostrarControle;
	}

	public boolean isMostrarLocal() {
		return mostrarLocal;
	}

	public void setMostrarLocal(boolean mostrarLocal) {
		this.mostrarLocal = mostrarLocal;
	}

	public boolean isUsaDecCadProd() {
		return usaDecCadProd;
	}

	public void setUsaDecCadProd(boolean usaDecCadProd) {
		this.usaDecCadProd = usaDecCadProd;
	}

	public boolean isLevarQtdCarrinho() {
		return levarQtdCarrinho;
	}

	public void setLevarQtdCarrinho(boolean levarQtdCarrinho) {
		this.levarQtdCarrinho = levarQtdCarrinho;
	}

	public boolean isEstDispoMaiorZero() {
		return estDispoMaiorZero;
	}

	public void setEstDispoMaiorZero(boolean estDispoMaiorZero) {
		this.estDispoMaiorZero = estDispoMaiorZero;
	}

	public boolean isEstMaiorZero() {
		return estMaiorZero;
	}

	public void setEstMaiorZero(boolean estMaiorZero) {
		this.estMaiorZero = estMaiorZero;
	}

	public boolean isApenasEmpresaDaNota() {
		return apenasEmpresaDaNota;
	}

	public void setApenasEmpresaDaNota(boolean apenasEmpresaDaNota) {
		this.apenasEmpresaDaNota = apenasEmpresaDaNota;
	}

	/**
	 * Returns null when the helper builds no config or when the config has no "detalhesEstoque"
	 * child. The constructor then leaves all flags false.
	 */
	private Element buildConfigFromVO(DynamicVO layoutVO) throws Exception {
		Element config = LayoutCVRHelper.buildConfigFromVO(layoutVO, "CONFIG");
		
		if(config != null) {
			return config.getChild("detalhesEstoque");
		}
		
		return null;
	}
	
	/**
	 * Same extraction as buildConfigFromVO, but the CONFIG element comes from the helper's default
	 * XML instead of a layout record.
	 */
	private Element buildConfigDefault() throws Exception {
		Element config = LayoutCVRHelper.buildConfigFromXML("CONFIG");
		
		if(config != null) {
			return config.getChild("detalhesEstoque");
		}
		
		return null;
	}
}
