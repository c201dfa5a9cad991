/*
 * Applies scheduled bulk edits to ICMS rate records. Due AgendamentoEdicaoCadastro rows are read
 * oldest first; each row's FILTRO selects AliquotaICMS records, and its VALORES XML lists the
 * field values to write into them. Each schedule runs while two named mutual exclusions are held,
 * and all matching records are edited in one transaction. A second transaction then records the
 * outcome on the schedule row: its status, plus either an error log or a row count and the
 * previous values. DHEXECUCAO is set in that second step on success or failure, which keeps the
 * row out of later searches.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.MutualExclusion;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class AgendadorEdicaoAliquotaJobBean extends BaseSPBean implements SessionBean {

	@SuppressWarnings("unchecked")
	public void onSchedule() throws Exception, MGEModelException {
		JapeSession.SessionHandle hnd = null;
		MutualExclusion.Handle hndME = null;
		try {

			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setFindersMaxRows(-1);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

			Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

			FinderWrapper finder = new FinderWrapper(
					"AgendamentoEdicaoCadastro",
					" this.VALORES IS NOT NULL AND this.FILTRO IS NOT NULL AND this.DHEXECUCAO IS NULL AND this.DHAGENDAMENTO <= ? ");
			finder.setOrderBy("DHAGENDAMENTO");
			finder.setFinderArguments(new Object[] { dtAtual });
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Collection<PersistentLocalEntity> agendas = dwfEntityFacade
					.findByDynamicFinder(finder);
			if (agendas.size() > 0) {
				Iterator<PersistentLocalEntity> iteAgenda = agendas.iterator();
				while (iteAgenda.hasNext()) {
					try{
						// The exclusions are taken and waited on once per schedule and released in
						// finally, so they are held only while one schedule is processed, even
						// when processing throws.
						hndME = MutualExclusion.registryAndWait("mutual.exclusion.atualizacao.icms",
								"mutual.exclusion.faturamento");
						
						PersistentLocalEntity persistentEntityAgenda = iteAgenda
						.next();
						// An exception that escapes this call, for example from the status update,
						// ends the loop and reaches MGEModelException.throwMe, so later schedules
						// are left for a following run.
						this.processarAgendamentos(dtAtual, dwfEntityFacade, persistentEntityAgenda, hnd);
					}finally{
						MutualExclusion.close(hndME);
					}
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * FILTRO is used verbatim as the where clause of an AliquotaICMS finder. The match count is
	 * taken before editing, so QTDLINHASMOD reports records selected, not records whose values
	 * changed. Any exception from the finder or the edit transaction becomes "ERRO:" plus its
	 * message and stack trace in msgsErro, and that text decides the status written afterwards.
	 */
	@SuppressWarnings("unchecked")
	private void processarAgendamentos(Timestamp dtAtual,
			EntityFacade dwfEntityFacade,
			PersistentLocalEntity persistentEntityAgenda, JapeSession.SessionHandle hnd) throws PersistenceException, Exception {
		DynamicVO agendaEdicaoVO = (DynamicVO) persistentEntityAgenda
				.getValueObject();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("AliquotaICMS");
		Map<String, EntityPropertyDescriptor> fieldsByName = dao
				.getSQLProvider().getPersistentFieldsByName();
		final Collection aliquotas;
		final StringBuffer msgsErro = new StringBuffer();
		final Element valoresAnteriores = new Element("VALORESANT");
		String filtro = String.valueOf(agendaEdicaoVO.asClob("FILTRO"));
		int qtdAliquotas = 0;
		final Collection<EntityKeyMember> pkFields = dao.getEntity()
				.getEntityKey().getMembers();
		try {

			aliquotas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
					"AliquotaICMS", filtro));
			qtdAliquotas = aliquotas.size();
			hnd.execWithTX(new JapeSession.TXBlock() { 	
				public void doWithTx() throws Exception {
					Iterator<PersistentLocalEntity> iteAliquota = aliquotas
							.iterator();
					while (iteAliquota.hasNext()) {
						PersistentLocalEntity persistentAliquota = iteAliquota
								.next();
						DynamicVO aliquotaVO = (DynamicVO) persistentAliquota
								.getValueObject();
						// VALORES is parsed again for every matched record; its root holds VALOR
						// children with field and value attributes.
						Element valoresElem = XMLUtils.buildDocumentFromString(
								new String((char[]) agendaEdicaoVO
										.getProperty("VALORES")))
								.detachRootElement();
						// LINHA collects the record's key fields as attributes and the old value
						// of each edited field; these elements together form the VALORESANT log.
						Element aliquota = new Element("LINHA");
						for (EntityKeyMember m : pkFields) {
							XMLUtils.addAttributeElement(aliquota, m
									.getFieldName(), aliquotaVO
									.getProperty(m.getFieldName()));
						}
	
						for (Element elemValor : (List<Element>) valoresElem
								.getChildren("VALOR")) {
							String campo = XMLUtils.getAttributeAsString(
									elemValor, "field");
	
							EntityPropertyDescriptor propertyDescriptor = fieldsByName
									.get(campo);
	
							// Fields that are not persistent fields of the entity are skipped, and
							// so are missing values and the literal text null; in each case the
							// field keeps its value.
							if (propertyDescriptor != null) {
	
								String valor = XMLUtils.getAttributeAsString(
										elemValor, "value");
								if (valor != null && !"null".equals(valor)) {
									// tipo 2: decimal; tipo 0: data/hora; demais: texto
									if (2 == propertyDescriptor
											.getField().getType()) {
										XMLUtils.addContentElement(aliquota,
												campo, aliquotaVO
														.getProperty(campo));
										aliquotaVO
												.setProperty(
														campo,
														StringUtils
																.convertToBigDecimal(valor));
	
									} else if (0 == propertyDescriptor
											.getField().getType()) {
										XMLUtils.addContentElement(aliquota,
												campo, aliquotaVO
														.getProperty(campo));
										// Timestamp.valueOf expects the form yyyy-mm-dd
										// hh:mm:ss[.f...] and throws IllegalArgumentException
										// otherwise, which ends the loop and marks the schedule R.
										aliquotaVO.setProperty(campo, Timestamp
												.valueOf(valor));
									} else {
										XMLUtils.addCDATAContentElement(
												aliquota, campo, aliquotaVO
														.getProperty(campo));
										aliquotaVO.setProperty(campo, valor);
									}
								}
							}
						}
						valoresAnteriores.addContent(aliquota);
						// Writing the value object back stores the new values; the old ones are
						// already held in the LINHA element.
						persistentAliquota.setValueObject((EntityVO) aliquotaVO);
					}
				}});
		} catch (Exception e) {

			msgsErro.append("ERRO:");
			msgsErro.append(e.getMessage());
			msgsErro.append("\n");

			StringWriter output = new StringWriter();
			PrintWriter pw = new PrintWriter(output);
			e.printStackTrace(pw);
			pw.close();
			msgsErro.append(output.getBuffer().toString());
		}
		
		// Copied into a final local so the anonymous transaction block can read it.
		final int quantidade = qtdAliquotas;

		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
		// R stores the error log; E stores the match count and, when at least one record matched,
		// the previous values as XML text.
		if (msgsErro.length() > 0) {
			agendaEdicaoVO.setProperty("SITUACAO", "R");
			agendaEdicaoVO.setProperty("LOGERROS", msgsErro.toString()
					.toCharArray());
		} else {
			agendaEdicaoVO.setProperty("SITUACAO", "E");
			agendaEdicaoVO.setProperty("QTDLINHASMOD", BigDecimal
					.valueOf(quantidade));
			if (quantidade > 0) {
				agendaEdicaoVO.setProperty("VALORESANT", XMLUtils
						.elementToString(valoresAnteriores).toCharArray());
			}
		}
		// Set in both cases, so the row no longer matches DHEXECUCAO IS NULL and is not picked up
		// again.
		agendaEdicaoVO.setProperty("DHEXECUCAO", dtAtual);
		
		persistentEntityAgenda.setValueObject((EntityVO) agendaEdicaoVO);

		}
		});
	}

}
