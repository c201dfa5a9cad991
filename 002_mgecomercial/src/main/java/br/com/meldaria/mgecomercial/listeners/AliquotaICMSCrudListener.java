/*
 * Fills two display-only description fields on each record as it loads, and zeroes SEQUENCIA on
 * insert. For each description, getDescricao uses the paired type letter to pick an entity and its
 * description column. carregaDescricaoFK then looks the code up through the DWF facade. Answers
 * are kept in per-entity maps held by this listener instance, so a code repeated across loaded
 * records costs one lookup.
 */
package br.com.meldaria.mgecomercial.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class AliquotaICMSCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Created by getDescricao on the first record that needs it; keyed by code, holding either the
	 * description or the not-found text.
	 */
	private Map<BigDecimal, String> cidade;
	private Map<BigDecimal, String> produto;
	private Map<BigDecimal, String> perfil;
	private Map<BigDecimal, String> grupoProduto;
	private Map<BigDecimal, String> finalidadeOperacao;

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// The two restriction pairs are resolved independently; a type letter with no branch
		// leaves its description null.
		vo.setProperty("DESCRRESTRICAO", getDescricao(vo, "TIPRESTRICAO", "CODRESTRICAO"));
		vo.setProperty("DESCRRESTRICAO2", getDescricao(vo, "TIPRESTRICAO2", "CODRESTRICAO2"));
	}

	private String carregaDescricaoFK(Map<BigDecimal, String> cache, String nomeInstancia, BigDecimal codigo,
			String nomeCampoDescricao) throws Exception {
		// Kept when the lookup raises FinderException, and cached like a real description, so a
		// missing code is not queried again.
		String returnValue = "Registro não cadastrado";

		if (cache.containsKey(codigo)) {
			returnValue = cache.get(codigo);
		} else {
			try {
				DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(nomeInstancia,
						codigo);
				returnValue = vo.asString(nomeCampoDescricao);
			} catch (FinderException ignored) {
			}

			cache.put(codigo, returnValue);
		}

		return returnValue;
	}

	private String getDescricao(DynamicVO vo, String campoTipo, String campoCod) throws Exception {
		String returnValue = null;

		// Substring test against "D-C", so type D and type C both use the city lookup.
		if ("D-C".indexOf(vo.asString(campoTipo)) > -1) {
			if (cidade == null) {
				cidade = new HashMap<>();
			}

			returnValue = carregaDescricaoFK(cidade, "Cidade", vo.asBigDecimal(campoCod), "NOMECID");
		} else if ("P".equals(vo.asString(campoTipo))) {
			if (produto == null) {
				produto = new HashMap<>();
			}

			returnValue = carregaDescricaoFK(produto, "Produto", vo.asBigDecimal(campoCod), "DESCRPROD");
		} else if ("O".equals(vo.asString(campoTipo))) {
			// Operation types go through a finder on CODTIPOPER and are not cached, so every
			// record of type O queries again; only the first match's description is used.
			Collection<DynamicVO> topVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new FinderWrapper("TipoOperacao", " this.CODTIPOPER = ?", new Object[] { vo.asBigDecimal(campoCod) }));

			Iterator<DynamicVO> iterator = topVOs.iterator();
			if (iterator.hasNext()) {
				DynamicVO topVO = iterator.next();
				returnValue = topVO.asString("DESCROPER");
			} else {
				returnValue = "Registro não cadastrado";
			}
		} else if ("G".equals(vo.asString(campoTipo))) {
			if (grupoProduto == null) {
				grupoProduto = new HashMap<>();
			}

			returnValue = carregaDescricaoFK(grupoProduto, "GrupoProduto", vo.asBigDecimal(campoCod),
					"DESCRGRUPOPROD");
		} else if ("T".equals(vo.asString(campoTipo))) {
			if (perfil == null) {
				perfil = new HashMap<>();
			}

			returnValue = carregaDescricaoFK(perfil, "Perfil", vo.asBigDecimal(campoCod), "DESCRTIPPARC");
		} else if ("Q".equals(vo.asString(campoTipo))) {
			if (finalidadeOperacao == null) {
				finalidadeOperacao = new HashMap<>();
			}

			returnValue = carregaDescricaoFK(finalidadeOperacao, "FinalidadeOperacao", vo.asBigDecimal(campoCod),
					"DESCRICAO");
		}

		return returnValue;
	}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		// Every new record starts with SEQUENCIA zero, replacing any value sent with it.
		vo.setProperty("SEQUENCIA", BigDecimal.ZERO);
	}

}
