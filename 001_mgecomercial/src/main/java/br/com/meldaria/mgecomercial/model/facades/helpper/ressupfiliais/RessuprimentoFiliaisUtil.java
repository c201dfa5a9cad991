/*
 * Static helpers for branch resupply that cover quantity arithmetic and value-object plumbing. The
 * arithmetic adds a percentage increase, rounds to a grouping multiple and checks grouped demand
 * against available stock. The plumbing fills nulls with zero, turns an object into an XML
 * element, copies one into a new entity instance, loads one by key and fills one from XML. No
 * state is kept between calls, and each method works only on its arguments or on the facade it
 * gets from EntityFacadeFactory.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RessuprimentoFiliaisUtil {
	public static BigDecimal aplicarPercAcrescReposicao(BigDecimal percAcrescimo, BigDecimal qtdProduto) {
		if (percAcrescimo == null) {
			percAcrescimo = BigDecimal.ZERO;
		}

		// A null percentage counts as zero, but qtdProduto must not be null; for example 10
		// percent on 50 gives 50 × 1.10 = 55.0.
		BigDecimal newQtd = qtdProduto.multiply(BigDecimal.ONE.add(percAcrescimo.divide(new BigDecimal(100))));
		return newQtd;
	}

	public static BigDecimal calcularAgrupMin(BigDecimal agrupMin, BigDecimal qtdProduto, int roundedType) {
		BigDecimal qtdAgrup = BigDecimal.ZERO;
		// Zero is the "no grouping result" answer, returned when either input is missing or the
		// grouping size is not positive.
		if ((qtdProduto == null) || (agrupMin == null) || (agrupMin.compareTo(BigDecimal.ZERO) <= 0)) {
			return qtdAgrup;
		}

		BigDecimal qtdAgrupaMin = BigDecimal.ZERO;
		BigDecimal resultAgrupa = BigDecimal.ZERO;
		// Type 4 rounds up to the next multiple: quantity 7 with grouping 5 gives ceil(1.4) × 5 =
		// 10, so the difference is −3 and 10 is returned; quantity 10 gives a difference of 0, so
		// 0 is returned, meaning it is already a multiple.
		if (4 == roundedType) {
			qtdAgrupaMin = BigDecimalUtil
					.getBigDecimal(Math.ceil(qtdProduto.doubleValue() / agrupMin.doubleValue()) * agrupMin.doubleValue());
			resultAgrupa = BigDecimalUtil.getRounded(qtdProduto.subtract(qtdAgrupaMin), 2);
			if (resultAgrupa.compareTo(BigDecimal.ZERO) != 0) {
				qtdAgrup = qtdAgrupaMin;
			}
		} else {
			// Other types round down: quantity 7 with grouping 5 gives 5, the remainder 2 rounded
			// to two places is not zero, so 7 − 2 = 5 is returned. A remainder that rounds to 0.00
			// is treated as an exact multiple and yields 0.
			qtdAgrupaMin = BigDecimalUtil.getBigDecimal(Math.floor(qtdProduto.doubleValue() / agrupMin.doubleValue()) * agrupMin.doubleValue());
			resultAgrupa = BigDecimalUtil.getRoundedHalfDown(qtdProduto.subtract(qtdAgrupaMin), 2);
			if (resultAgrupa.compareTo(BigDecimal.ZERO) != 0) {
				qtdAgrup = qtdProduto.subtract(resultAgrupa);
			}
		}

		return qtdAgrup;
	}

	public static boolean isQtdEntAgrupadaSuficiente(List<ProdutoReposicao> itens, DynamicVO itemConsultado) {
		BigDecimal qtdTot = BigDecimal.ZERO;
		BigDecimal qtdDisponivel = BigDecimal.ZERO;
		for (ProdutoReposicao item : itens) {
			// Only items with the same product, origin location and control as the consulted row
			// add to the total.
			if ((item.getCodProd().compareTo(itemConsultado.asBigDecimal("CODPROD")) == 0)
					&& (item.getCodLocal().compareTo(itemConsultado.asBigDecimal("CODLOCALORIG")) == 0)
					&& (item.getControle().equals(itemConsultado.asString("CONTROLE")))) {
				BigDecimal qtdAgrup = BigDecimalUtil.getValueOrZero(item.getQtdAgrupada());
				if (qtdAgrup.compareTo(BigDecimal.ZERO) > 0) {
					// The item's grouped quantity is used in place of its own quantity when it is
					// positive.
					qtdTot = qtdTot.add(qtdAgrup);
				} else {
					qtdTot = qtdTot.add(item.getQtdProduto());
				}
				// Availability is read from the consulted row only when an item matches, so with
				// no match the check is 0 ≤ 0 and returns true.
				qtdDisponivel = itemConsultado.asBigDecimal("QTD_TOT_DISP");
			}
		}
		return qtdTot.compareTo(qtdDisponivel) <= 0;
	}

	/**
	 * Atribui zero as propriedades que estiverem nulas
	 *
	 * @param vo              Objeto.
	 * @param fieldNameList   Nomes das propriedades, separados por virgula.
	 *
	 * @throws Exception
	 */
	public static void setPropertyZeroIfNull(DynamicVO vo, String fieldNameList) throws Exception {
		if ((vo != null) && (fieldNameList != null)) {
			// Blank tokens become null so the loop below skips them; for example "QTD, ,VLR"
			// yields QTD, null and VLR.
			Collection<String> fields = StringUtils.buildTokens(fieldNameList, ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					return StringUtils.getEmptyAsNull(token);
				}
			});


			if (CollectionUtils.isNotEmpty(fields)) {
				for (String fieldName : fields) {
					// Only properties the object has and that are currently null get zero, so
					// existing values are never overwritten.
					if ((fieldName != null) && vo.containsProperty(fieldName) && (vo.getProperty(fieldName) == null)) {
						vo.setProperty(fieldName, BigDecimal.ZERO);
					}
				}
			}
		}
	}

	/**
	 * Gera um {@link Element} baseado em um {@link DynamicVO}
	 *
	 * @param vo          Objeto que sera parseado para {@link Element}
	 * @param nameElement Nome do Elemento
	 *
	 * @return elemento gerado atraves de um {@link DynamicVO}
	 */
	public static Element buildElement(DynamicVO vo, String nameElement) {
		Element elem = new Element(nameElement);
		Iterator iter = vo.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();

			Object propValue = vo.getProperty(property.getName());
			// Timestamps are written as day-month-year hour-minute-second text, and every other
			// value goes into its child element unchanged.
			if (propValue instanceof Timestamp) {
				propValue = TimeUtils.formataDDMMYYYYHHMMSS(propValue);
			}

			XMLUtils.addContentElement(elem, property.getName(), propValue);

		}
		return elem;
	}

	public static DynamicVO createVObySource(EntityFacade dwfFacade, DynamicVO voSource, String entity)
			throws Exception {
		// The object starts from the entity's default instance, so properties the source lacks
		// keep their defaults.
		DynamicVO newVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(entity);

		Iterator iter = voSource.iterator();
		while (iter.hasNext()) {
			VOProperty property = (VOProperty) iter.next();
			if (newVO.containsProperty(property.getName())) {
				if ("CabecalhoNota".equals(entity)) {
					if (RessuprimentoFiliaisConst.CAMPOS_CABECALHO_MODELO.contains(property.getName())) {
						newVO.setProperty(property.getName(), voSource.getProperty(property.getName()));
					}
				} else {
					newVO.setProperty(property.getName(), voSource.getProperty(property.getName()));
				}
			}
		}

		return newVO;
	}

	public static DynamicVO getEntityVO(String entityName, Object[] pk) {
		DynamicVO entity = null;
		try {
			// Any exception from the lookup is discarded and null is returned, so callers must
			// treat null as a failed or empty lookup.
			entity = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, pk);
		} catch (Exception ignored){
		}
		return entity;
	}

	public static void fillVoFields(Element elem, DynamicVO vo, EntityDAO dao) throws Exception {
		// If any argument is null, nothing happens.
		if ((elem != null) && (vo != null) && (dao != null)) {
			ValueObjectManager.getSingleton().updateValueObject(vo, elem, dao, true, true);
		}
	}
}
