/*
 * For each loaded record, turns three codes into display descriptions, where the entity each code
 * refers to is named by a label on the related Regras record. getDescricao maps that label to an
 * entity, a per-entity cache and a description column. INSTPRINC gives the label for the principal
 * code, and INSTSEC gives it for both secondary codes. carregaDescricaoFK then fetches the
 * description through the DWF facade. Caches live on the listener instance and also keep empty
 * results, so each code is looked up once per entity while the instance is reused.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * {@link CRUDServiceListenerAdapter} para tratamento de dados na tela CentralCertificacao.
 */
@SuppressWarnings("rawtypes")
public class CentralCertificacaoCrudListener extends CRUDServiceListenerAdapter {
	/**
	 * One cache per label handled in getDescricao, created on first use and keyed by code.
	 */
	private Map<BigDecimal, String> centroResultado;
	private Map<BigDecimal, String> contaBancaria;
	private Map<BigDecimal, String> empresa;
	private Map<BigDecimal, String> empresaPessoal;
	private Map<BigDecimal, String> grupoProduto;
	private Map<BigDecimal, String> local;
	private Map<BigDecimal, String> natureza;
	private Map<BigDecimal, String> parceiro;
	private Map<BigDecimal, String> produto;
	private Map<BigDecimal, String> projeto;
	private Map<BigDecimal, String> top;
	private Map<BigDecimal, String> tipoNegociacao;

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		vo.setProperty("DESCINSTPRINC", getDescricao(vo, "INSTPRINC", "CODINSTPRINC"));
		// Both secondary codes take their label from INSTSEC, so they share one cache.
		vo.setProperty("DESCINSTSECINI", getDescricao(vo, "INSTSEC", "CODINSTSECINI"));
		vo.setProperty("DESCINSTSECFIN", getDescricao(vo, "INSTSEC", "CODINSTSECFIN"));
	}

	@SuppressWarnings("unchecked")
	private String carregaDescricaoFK(Map<BigDecimal, String> cache, String nomeInstancia, BigDecimal codigo,
			String nomeCampoDescricao) throws Exception {
		// Stays empty when the code is not found, whether the finder returns nothing or the
		// primary-key lookup raises FinderException; the empty result is cached too.
		String returnValue = "";

		if (cache.containsKey(codigo)) {
			returnValue = cache.get(codigo);
		} else {
			try {
				DynamicVO vo;
				// TipoOperacao and TipoNegociacao are searched by code with a finder instead of by
				// primary key, and the description comes from the first element the collection's
				// iterator returns.
				if (nomeInstancia.equals("TipoOperacao")) {
					FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ");
					finder.setFinderArguments(new Object[] { codigo });

					Collection entities = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,
							TipoOperacaoVO.class);
					if (entities.isEmpty()) {
						returnValue = "";
					} else {
						vo = ((DynamicVO) entities.iterator().next());
						returnValue = vo.asString(nomeCampoDescricao);
					}
				} else if (nomeInstancia.equals("TipoNegociacao")) {
					FinderWrapper finder = new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? ");
					finder.setFinderArguments(new Object[] { codigo });

					Collection entities = EntityFacadeFactory.getDWFFacade()
							.findByDynamicFinderAsVO(finder);
					if (entities.isEmpty()) {
						returnValue = "";
					} else {
						vo = ((DynamicVO) entities.iterator().next());
						returnValue = vo.asString(nomeCampoDescricao);
					}
				} else if (nomeInstancia.equals("EmpresaPessoal")) {
					// EmpresaPessoal reads the Empresa entity but keeps a cache separate from the
					// one used for the Empresa label.
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
							codigo);
					returnValue = vo.asString(nomeCampoDescricao);
				} else {
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(nomeInstancia,
							codigo);
					returnValue = vo.asString(nomeCampoDescricao);
				}
			} catch (FinderException ignored) {
			}

			cache.put(codigo, returnValue);
		}

		return returnValue;
	}

	private String getDescricao(DynamicVO vo, String instancia, String campoCod) throws Exception {
		String returnValue = null;
		// Labels must match in full, accents included; a label with no branch leaves the
		// description null.
		DynamicVO regrasVO = vo.asDymamicVO("Regras");

		if ("Centro de Resultado".equals(regrasVO.asString(instancia))) {
			if (this.centroResultado == null) {
				this.centroResultado = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.centroResultado, "CentroResultado", vo.asBigDecimal(campoCod),
					"DESCRCENCUS");
		} else if ("Conta Bancária".equals(regrasVO.asString(instancia))) {
			if (this.contaBancaria == null) {
				this.contaBancaria = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.contaBancaria, "ContaBancaria", vo.asBigDecimal(campoCod),
					"DESCRICAO");
		} else if ("Empresa".equals(regrasVO.asString(instancia))) {
			if (this.empresa == null) {
				this.empresa = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.empresa, "Empresa", vo.asBigDecimal(campoCod), "RAZAOSOCIAL");
		} else if ("Empresa Pessoal".equals(regrasVO.asString(instancia))) {
			if (this.empresaPessoal == null) {
				this.empresaPessoal = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.empresaPessoal, "EmpresaPessoal", vo.asBigDecimal(campoCod),
					"RAZAOSOCIAL");
		} else if ("Grupo de Produto".equals(regrasVO.asString(instancia))) {
			if (this.grupoProduto == null) {
				this.grupoProduto = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.grupoProduto, "GrupoProduto", vo.asBigDecimal(campoCod),
					"DESCRGRUPOPROD");
		} else if ("Produto".equals(regrasVO.asString(instancia))) {
			if (this.produto == null) {
				this.produto = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.produto, "Produto", vo.asBigDecimal(campoCod), "DESCRPROD");
		} else if ("Local".equals(regrasVO.asString(instancia))) {
			if (this.local == null) {
				this.local = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.local, "LocalFinanceiro", vo.asBigDecimal(campoCod),
					"DESCRLOCAL");
		} else if ("Natureza".equals(regrasVO.asString(instancia))) {
			if (this.natureza == null) {
				this.natureza = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.natureza, "Natureza", vo.asBigDecimal(campoCod), "DESCRNAT");
		} else if ("Parceiro".equals(regrasVO.asString(instancia))) {
			if (this.parceiro == null) {
				this.parceiro = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.parceiro, "Parceiro", vo.asBigDecimal(campoCod), "NOMEPARC");
		} else if ("Projeto".equals(regrasVO.asString(instancia))) {
			if (this.projeto == null) {
				this.projeto = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.projeto, "Projeto", vo.asBigDecimal(campoCod), "IDENTIFICACAO");
		} else if ("TOP".equals(regrasVO.asString(instancia))) {
			if (this.top == null) {
				this.top = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.top, "TipoOperacao", vo.asBigDecimal(campoCod), "DESCROPER");
		} else if ("Tipo de Negociação".equals(regrasVO.asString(instancia))) {
			if (this.tipoNegociacao == null) {
				this.tipoNegociacao = new HashMap();
			}

			returnValue = carregaDescricaoFK(this.tipoNegociacao, "TipoNegociacao", vo.asBigDecimal(campoCod),
					"DESCRTIPVENDA");
		}

		return returnValue;
	}

}
