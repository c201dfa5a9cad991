/*
 * Maps a JSON request body onto Parceiro, ClienteCrediario and RendaClienteCrediario entities
 * through an EntityFacade. It also builds the JSON answers for listing, reading and removing
 * credit customers and for counting installments. An instance holds the facade and the request
 * object. insertOrUpdateClienteCrediario fills the partner and customer value objects, validates
 * them, persists them, and then applies the income rows under the resulting customer code.
 * Validation messages collect in one StringBuilder that is passed down the calls, and validaInfo
 * throws as soon as that buffer is non-empty. The static methods need no instance: they run native
 * SQL or facade lookups and return Gson objects.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.TimeZone;

/*
 * 
 * Classe utilitária para processar informações vindas da requisição relacionadas ao crediário,
 * onde no método insertOrUpdateClienteCrediario é chamado o método que realiza a inserção ou atualização
 * do cliente de crediário
 * 
 * 	isInserting - se para o processamento se deve realizar a inserção ou atualização do cliente
 * 	ServiceContext - service context do contexto da requisição
 * 	crediarioObj - objeto JSON vindo do body da requisição
 * 	dwfFacade - facade de interação com as entidades do banco de dados
 * 
 */
public class CrediarioHelper {

	/**
	 * Used for every lookup, default-instance creation, create and remove in the instance methods;
	 * the static methods take their own facade as a parameter instead.
	 */
	private EntityFacade dwfFacade;
	
	/**
	 * Request body read by every setInfo method and by insertOrUpdateClienteCrediario; its keys
	 * are the field names read below, and nested objects such as rendas, enderecoEmprego and
	 * referenciaEmprego hang off it.
	 */
	private JsonObject crediarioObj;
	
	public CrediarioHelper(EntityFacade dwfFacade, JsonObject crediarioObj) {
		this.dwfFacade = dwfFacade;
		this.crediarioObj = crediarioObj;
	}
	
	/**
	 * With isInserting true, it starts from value objects with default values. Otherwise it uses
	 * codigoCliente from the body as the primary key to load both the Parceiro and the
	 * ClienteCrediario, so the two records share one key. Both objects are filled and validated
	 * before any create or update is issued, so a missing required customer field stops the call
	 * before the customer is written. Incomes are handled last, once the customer code is known.
	 */
	public void insertOrUpdateClienteCrediario(boolean isInserting, ServiceContext ctx) throws Exception {
		
		// Shared error buffer: each setInfo step appends one line per missing field, and
		// validaInfo throws once the buffer holds anything.
		StringBuilder sbErros = new StringBuilder();
		
		PersistentLocalEntity persistEntityParceiro = null;
		PersistentLocalEntity persistEntityClienteCrediario = null;
		
		EntityVO entityParceiro = null;
		EntityVO entityClienteCrediario = null;
		
		if (isInserting) {
			
			entityParceiro = dwfFacade.getDefaultValueObjectInstance("Parceiro");
			entityClienteCrediario = dwfFacade.getDefaultValueObjectInstance("ClienteCrediario");
			
		} else {
			
			// Only read on update, so codigoCliente must be present in the body then; on insert it
			// is ignored.
			BigDecimal codcliente = crediarioObj.get("codigoCliente").getAsBigDecimal();
			persistEntityParceiro = dwfFacade.findEntityByPrimaryKey("Parceiro", codcliente);
			entityParceiro = persistEntityParceiro.getValueObject();
			
			persistEntityClienteCrediario = dwfFacade.findEntityByPrimaryKey("ClienteCrediario", codcliente);
			entityClienteCrediario = persistEntityClienteCrediario.getValueObject();
			
		}
		
		// Order matters: partner fields are validated first, so if any of them is missing,
		// setInfoParceiro throws before customer fields are even checked, and the error lists only
		// partner fields.
		setInfoParceiro(entityParceiro, sbErros);
		
		setInfoClienteCrediario(entityClienteCrediario, sbErros);
		
		BigDecimal codigoCliente = null;
		
		if (isInserting) {
			
			// CODPARC is read after createEntity, so whatever code the stored partner holds at
			// that point becomes CODCLIENTE of the customer, and both rows share one key.
			dwfFacade.createEntity("Parceiro", entityParceiro);
			codigoCliente = ((DynamicVO)entityParceiro).asBigDecimal("CODPARC");
			((DynamicVO)entityClienteCrediario).setProperty("CODCLIENTE", codigoCliente);
			dwfFacade.createEntity("ClienteCrediario", entityClienteCrediario);
			
			JsonObject codigoClienteObj = new JsonObject();
			codigoClienteObj.addProperty("codigoCliente", codigoCliente);
			// Only the insert path answers the caller, with the new code under codigoCliente; the
			// update path sets no response here.
			ctx.setJsonResponse(codigoClienteObj);
			
		} else {
			
			// Update path writes the edited value objects back into the entities loaded above;
			// CODCLIENTE is set again from CODPARC, which on update is the same code used to load
			// both.
			persistEntityParceiro.setValueObject(entityParceiro);
			codigoCliente = ((DynamicVO)entityParceiro).asBigDecimal("CODPARC");
			((DynamicVO)entityClienteCrediario).setProperty("CODCLIENTE", codigoCliente);
			persistEntityClienteCrediario.setValueObject(entityClienteCrediario);
			
		}
		
		// The body must carry a rendas object; its removedRows and rows arrays are applied under
		// codigoCliente.
		atualizaRendas(crediarioObj.get("rendas").getAsJsonObject(), codigoCliente, sbErros);
		
	}
	
	/**
	 * Reads and validates the personal and address fields, then copies them into the partner value
	 * object in place, returning the same object. CPF, identidade, nomeCliente, sexo and cep must
	 * be non-empty strings. dataNascimento, endereco, cidade and bairro must be present and not
	 * JSON null. telefone, email and complemento are optional and stored as null when absent.
	 */
	private EntityVO setInfoParceiro(EntityVO entityParceiro, StringBuilder sbErros) throws MGEModelException {
		
		DynamicVO parceiroVO = ((DynamicVO)entityParceiro);
		
		String cpf = JsonUtils.getString(crediarioObj, "cpf");
		if (cpf != null && !cpf.isEmpty()) {
			// Keeps only digits, so a CPF typed with dots and a dash is stored as bare digits.
			cpf = cpf.replaceAll("[^0-9]", "");
		} else {
			sbErros.append("Campo CPF é obrigatório\n");
		}
		String identidade = JsonUtils.getString(crediarioObj, "identidade");
		if (identidade == null || identidade.isEmpty()) {
			sbErros.append("Campo Identidade é obrigatório\n");
		}
		String nomeCliente = JsonUtils.getString(crediarioObj, "nomeCliente");
		if (nomeCliente == null || nomeCliente.isEmpty()) {
			sbErros.append("Campo Nome é obrigatório\n");
		}
		// Accepts either format handled by getTimestampFromJson; a value in neither format throws
		// at once instead of being added to sbErros.
		Timestamp dataNasc = getTimestampFromJson(crediarioObj.get("dataNascimento"));
		if (dataNasc == null) {
			sbErros.append("Campo Data de Nascimento é obrigatório\n");
		}
		String sexo = JsonUtils.getString(crediarioObj, "sexo");
		if (sexo == null || sexo.isEmpty()) {
			sbErros.append("Campo Sexo é obrigatório\n");
		}
		// Codes must be numeric JSON values; absence and JSON null both count as missing and add
		// the same message.
		BigDecimal codEnd = isNotNullAndNotJsonNull(crediarioObj.get("endereco")) ? crediarioObj.get("endereco").getAsBigDecimal() : null;
		if (codEnd == null) {
			sbErros.append("Campo Endereço é obrigatório\n");
		}
		BigDecimal codCid = isNotNullAndNotJsonNull(crediarioObj.get("cidade")) ? crediarioObj.get("cidade").getAsBigDecimal() : null;
		if (codCid == null) {
			sbErros.append("Campo Cidade é obrigatório\n");
		}
		BigDecimal codBai = isNotNullAndNotJsonNull(crediarioObj.get("bairro")) ? crediarioObj.get("bairro").getAsBigDecimal() : null;
		if (codBai == null) {
			sbErros.append("Campo Bairro é obrigatório\n");
		}
		String cep = JsonUtils.getString(crediarioObj, "cep");
		if (cep == null || cep.isEmpty()) {
			sbErros.append("Campo CEP é obrigatório\n");
		}
		String telefone  = 
				isNotNullAndNotJsonNull(crediarioObj.get("telefone")) 
				? crediarioObj.get("telefone").getAsString() 
				: null;
		if (telefone != null && !telefone.isEmpty()) {
			// Same digits-only cleanup as the CPF; an empty string is left as it is.
			telefone = telefone.replaceAll("[^0-9]", "");
		}
		String email = 
				isNotNullAndNotJsonNull(crediarioObj.get("email")) 
				? crediarioObj.get("email").getAsString()
				: null;
		
		String complemento = 
				isNotNullAndNotJsonNull(crediarioObj.get("complemento")) 
				? crediarioObj.get("complemento").getAsString() 
				: null;
		
		// Throws here, before any property is set, if any required field above was missing, so the
		// value object is never half-filled.
		validaInfo(sbErros);
		
		parceiroVO.setProperty("CGC_CPF", cpf);
		parceiroVO.setProperty("IDENTINSCESTAD", identidade);
		// TIPPESSOA is fixed to F for every customer saved by this helper.
		parceiroVO.setProperty("TIPPESSOA", "F");
		parceiroVO.setProperty("NOMEPARC", nomeCliente);
		parceiroVO.setProperty("DTNASC", dataNasc);
		parceiroVO.setProperty("SEXO", sexo);
		parceiroVO.setProperty("CODEND", codEnd);
		parceiroVO.setProperty("CODCID", codCid);
		parceiroVO.setProperty("CODBAI", codBai);
		parceiroVO.setProperty("CEP", cep);
		parceiroVO.setProperty("TELEFONE", telefone);
		parceiroVO.setProperty("COMPLEMENTO", complemento);
		parceiroVO.setProperty("EMAIL", email);
		
		return (EntityVO)parceiroVO;
		
	}
	
	/**
	 * Same read, validate and copy pattern for the credit-specific fields. naturalidade,
	 * estadoCivil, dataCadastro, usuarioCadastro and tempoMoradia must be present and not JSON
	 * null. For moradiaPropria and tipoEmprego only a null result from JsonUtils.getString is
	 * rejected, so an empty string passes. All other fields, including those in the nested
	 * enderecoEmprego and referenciaEmprego objects, are optional and become null when absent.
	 */
	private EntityVO setInfoClienteCrediario(EntityVO entityCrediarioCliente, StringBuilder sbErros) throws MGEModelException {
		
		DynamicVO crediarioClienteVO = ((DynamicVO)entityCrediarioCliente);
		
		BigDecimal naturalidade = isNotNullAndNotJsonNull(crediarioObj.get("naturalidade")) ? crediarioObj.get("naturalidade").getAsBigDecimal() : null;
		if (naturalidade == null) {
			sbErros.append("Campo Naturalidade é obrigatório\n");
		}
		BigDecimal estadoCivil = isNotNullAndNotJsonNull(crediarioObj.get("estadoCivil")) ? crediarioObj.get("estadoCivil").getAsBigDecimal() : null;
		if (estadoCivil == null) {
			sbErros.append("Campo Estado civil é obrigatório\n");
		}
		Timestamp dtCadastro = getTimestampFromJson(crediarioObj.get("dataCadastro"));
		if (dtCadastro == null) {
			sbErros.append("Campo Data cadastro é obrigatório\n");
		}
		BigDecimal conjuge = null;
		// The spouse code is optional; absence and JSON null both leave it null.
		if (crediarioObj.get("conjuge") != null && !crediarioObj.get("conjuge").isJsonNull()) {
			conjuge = crediarioObj.get("conjuge").getAsBigDecimal();
		}
		BigDecimal codUsuCadastro = isNotNullAndNotJsonNull(crediarioObj.get("usuarioCadastro")) ? crediarioObj.get("usuarioCadastro").getAsBigDecimal() : null;
		if (codUsuCadastro == null) {
			sbErros.append("Campo Usuário cadastro é obrigatório\n");
		}
		String moradiaPropria = JsonUtils.getString(crediarioObj, "moradiaPropria");
		if (moradiaPropria == null) {
			sbErros.append("Campo Moradia própria é obrigatório\n");
		}
		BigDecimal tempoMoradia = isNotNullAndNotJsonNull(crediarioObj.get("tempoMoradia")) ? crediarioObj.get("tempoMoradia").getAsBigDecimal() : null;
		if (tempoMoradia == null) {
			sbErros.append("Campo Tempo moradia é obrigatório\n");
		}
		String tipEmprego = JsonUtils.getString(crediarioObj, "tipoEmprego");
		if (tipEmprego == null) {
			sbErros.append("Campo Tipo emprego é obrigatório\n");
		}
		
		String celular = 
				isNotNullAndNotJsonNull(crediarioObj.get("celular")) 
				? crediarioObj.get("celular").getAsString() 
				: null;
		if (celular != null && !celular.isEmpty()) {
			// Celular keeps digits only, like the partner telephone.
			celular = celular.replaceAll("[^0-9]", "");
		}
		
		String empresa = 
				isNotNullAndNotJsonNull(crediarioObj.get("empresa"))
				? crediarioObj.get("empresa").getAsString()
				: null;
				
		// Optional, but a value in neither accepted date format still throws from
		// getTimestampFromJson.
		Timestamp dtAdmissao = 
				isNotNullAndNotJsonNull(crediarioObj.get("admissao"))? 
				getTimestampFromJson(crediarioObj.get("admissao")) 
				: null;
		
		String filiacaoPai = 
				isNotNullAndNotJsonNull(crediarioObj.get("filiacaoPai")) 
				? crediarioObj.get("filiacaoPai").getAsString()
				: null;
				
		String filiacaoMae = 
				isNotNullAndNotJsonNull(crediarioObj.get("filiacaoMae")) 
				? crediarioObj.get("filiacaoMae").getAsString()
				: null;

		String cargo = 
				isNotNullAndNotJsonNull(crediarioObj.get("cargo"))
				? crediarioObj.get("cargo").getAsString()
				: null;
				
		String profissao = 
				isNotNullAndNotJsonNull(crediarioObj.get("profissao"))
				? crediarioObj.get("profissao").getAsString()
				: null;
				
		BigDecimal grauInstru = 
				isNotNullAndNotJsonNull(crediarioObj.get("grauInstrucao"))
				? crediarioObj.get("grauInstrucao").getAsBigDecimal()
				: null;
				
		BigDecimal score =
				isNotNullAndNotJsonNull(crediarioObj.get("score"))
				? crediarioObj.get("score").getAsBigDecimal()
				: null;
				
		// Each nested field is read only when both the outer object and the field are present and
		// not JSON null. The outer value must be a JSON object, or getAsJsonObject throws.
		BigDecimal codEndEmprego = 
				isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego")
														.getAsJsonObject()
														.get("endereco"))
				? crediarioObj.get("enderecoEmprego")
							  .getAsJsonObject()
							  .get("endereco")
							  .getAsBigDecimal()
				: null;
		
		BigDecimal codBaiEmprego = 
				isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego")
														.getAsJsonObject()
														.get("bairro"))
				? crediarioObj.get("enderecoEmprego")
							  .getAsJsonObject()
							  .get("bairro")
							  .getAsBigDecimal()
				: null;
				
		BigDecimal codCidEmprego = 
				isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego")
														.getAsJsonObject()
														.get("cidade"))
				? crediarioObj.get("enderecoEmprego")
							  .getAsJsonObject()
							  .get("cidade")
							  .getAsBigDecimal()
				: null;
		
		String cepEmprego = 
				isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego")
														.getAsJsonObject()
														.get("cep"))
				? crediarioObj.get("enderecoEmprego")
							  .getAsJsonObject()
							  .get("cep")
							  .getAsString()
				: null;

				
		String telEmprego = 
				isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("enderecoEmprego")
														.getAsJsonObject()
														.get("telefone"))
				? crediarioObj.get("enderecoEmprego")
							  .getAsJsonObject()
							  .get("telefone")
							  .getAsString()
				: null;
				
		String nomeReferencia = 
				isNotNullAndNotJsonNull(crediarioObj.get("referenciaEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("referenciaEmprego")
														.getAsJsonObject()
														.get("nome"))
				? crediarioObj.get("referenciaEmprego")
							  .getAsJsonObject()
							  .get("nome")
							  .getAsString()
				: null;
				
		String telReferencia = 
				isNotNullAndNotJsonNull(crediarioObj.get("referenciaEmprego"))
				&& isNotNullAndNotJsonNull(crediarioObj.get("referenciaEmprego")
														.getAsJsonObject()
														.get("telefone"))
				? crediarioObj.get("referenciaEmprego")
							  .getAsJsonObject()
							  .get("telefone")
							  .getAsString()
				: null;

		// Throws before any property is set if a required credit field was missing; since sbErros
		// is shared, messages from earlier steps would also still be in it.
		validaInfo(sbErros);
		
		// Every property is overwritten on update, so an optional field left out of the body
		// clears the stored value.
		crediarioClienteVO.setProperty("NATURALIDADE", naturalidade);
		crediarioClienteVO.setProperty("ESTADOCIVIL", estadoCivil);
		crediarioClienteVO.setProperty("DTCADASTRO", dtCadastro);
		crediarioClienteVO.setProperty("CONJUGE", conjuge);
		crediarioClienteVO.setProperty("CODUSUCADASTRO", codUsuCadastro);
		crediarioClienteVO.setProperty("MORADIAPROPRIA", moradiaPropria);
		crediarioClienteVO.setProperty("TEMPOMORADIA", tempoMoradia);
		crediarioClienteVO.setProperty("TIPEMPREGO", tipEmprego);
		crediarioClienteVO.setProperty("SCORE", score);
		crediarioClienteVO.setProperty("CELULAR", celular);
		crediarioClienteVO.setProperty("EMPRESAEMPREGO", empresa);
		crediarioClienteVO.setProperty("DTADMISSAO", dtAdmissao);
		crediarioClienteVO.setProperty("FILIACAOPAI", filiacaoPai);
		crediarioClienteVO.setProperty("FILIACAOMAE", filiacaoMae);
		crediarioClienteVO.setProperty("CARGO", cargo);
		crediarioClienteVO.setProperty("PROFISSAO", profissao);
		crediarioClienteVO.setProperty("GRAUINSTRU", grauInstru);
		crediarioClienteVO.setProperty("CODENDEMPREGO", codEndEmprego);
		crediarioClienteVO.setProperty("CODBAIEMPREGO", codBaiEmprego);
		crediarioClienteVO.setProperty("CODCIDEMPREGO", codCidEmprego);
		crediarioClienteVO.setProperty("CEPEMPREGO", cepEmprego);
		crediarioClienteVO.setProperty("TELEMPREGO", telEmprego);
		crediarioClienteVO.setProperty("NOMEREFEMPREGO", nomeReferencia);
		crediarioClienteVO.setProperty("TELREFEMPREGO", telReferencia);
		
		return (EntityVO)crediarioClienteVO;
	}
	
	/**
	 * Fills one income value object from a row of rendas.rows and returns the same object. A
	 * codcliente in the row takes precedence over the codigoCliente passed by atualizaRendas.
	 * CODRENDA comes from the caller, so for a new row it is set to null before createEntity.
	 * vlrrenda, tiprenda and descrenda are read with direct getAs calls, so the row must contain
	 * them; dtcomprovacao is optional.
	 */
	private EntityVO setInfoRenda(EntityVO entityRenda, JsonObject renda, BigDecimal codigoCliente, BigDecimal codigoRenda, StringBuilder sbErros) throws MGEModelException {
		DynamicVO rendaVO = (DynamicVO)entityRenda;
		
		BigDecimal codCliente = null;
		if (isNotNullAndNotJsonNull(renda.get("codcliente"))) {
			codCliente = renda.get("codcliente").getAsBigDecimal();
		} else {
			codCliente = codigoCliente;
		}
		BigDecimal codRenda = codigoRenda;
		BigDecimal rendaTotal = renda.get("vlrrenda").getAsBigDecimal();
		if (rendaTotal == null)
			sbErros.append("Campo Valor renda é obrigatório\n");
		String tipoRenda = renda.get("tiprenda").getAsString();
		if (tipoRenda == null)
			sbErros.append("Campo Tipo renda é obrigatório\n");
		Timestamp dtComprovacao = getTimestampFromJson(renda.get("dtcomprovacao"));
		String descricaoRenda = renda.get("descrenda").getAsString();
		if (descricaoRenda == null)
			sbErros.append("Campo Descrição da renda é obrigatório\n");
		
		// Throws if this or any earlier step left messages in the shared buffer.
		validaInfo(sbErros);
		
		rendaVO.setProperty("CODCLIENTE", codCliente);
		rendaVO.setProperty("CODRENDA", codRenda);
		rendaVO.setProperty("VLRRENDA", rendaTotal);
		rendaVO.setProperty("TIPRENDA", tipoRenda);
		rendaVO.setProperty("DTCOMPROVACAO", dtComprovacao);
		rendaVO.setProperty("DESCRRENDA", descricaoRenda);
		
		return (EntityVO)rendaVO;
	}

	/**
	 * Removals run before inserts and updates. Each entry in removedRows is deleted by the
	 * composite key of codigoCliente and its codrenda; entries without codrenda are skipped. Each
	 * entry in rows with a codrenda updates the income loaded by that key, and one without it
	 * creates a new income. For example, rows holding one entry with codrenda 2 and one without
	 * codrenda update income 2 and create one more.
	 */
	private void atualizaRendas(JsonObject rendas, BigDecimal codigoCliente, StringBuilder sbErros) throws Exception {
		
		JsonElement rendasRemovedRows = rendas.get("removedRows");
		// A missing, JSON null or empty removedRows array skips deletion entirely.
		if (rendasRemovedRows != null && !rendasRemovedRows.isJsonNull() && rendasRemovedRows.getAsJsonArray().size() > 0) {
			
			for (JsonElement rendaRemovedRowElement : rendasRemovedRows.getAsJsonArray()) {
				
				JsonElement removedRowCodRenda = rendaRemovedRowElement.getAsJsonObject().get("codrenda");
				if (removedRowCodRenda != null && !removedRowCodRenda.isJsonNull()) {
					dwfFacade.removeEntity("RendaClienteCrediario", new Object[] { codigoCliente, removedRowCodRenda.getAsBigDecimal() });
				}
			}			
		}
		
		JsonElement rendasRows = rendas.get("rows");
		if (rendasRows != null && !rendasRows.isJsonNull() && rendasRows.getAsJsonArray().size() > 0) {
			
			// Checked only when there are rows to save, so a null customer code with an empty rows
			// array passes silently.
			if (codigoCliente == null) {
				sbErros.append("O código do cliente deve ser informado na renda\n");
				validaInfo(sbErros);
			}
			
			for (JsonElement rendaRowElement : rendasRows.getAsJsonArray()) {
				
				JsonObject rendaRowObj = rendaRowElement.getAsJsonObject();
				BigDecimal codRenda = null;
				if (isNotNullAndNotJsonNull(rendaRowObj.get("codrenda"))) {
					codRenda = rendaRowObj.get("codrenda").getAsBigDecimal();
				}
				EntityVO entityRenda = null;
				PersistentLocalEntity persistEntityRenda = null;
				
				if (codRenda != null) {
					// The income must already exist under this customer; the key pairs the
					// customer code of this request with the codrenda of the row.
					persistEntityRenda = dwfFacade.findEntityByPrimaryKey("RendaClienteCrediario", new Object[] { codigoCliente, codRenda });
					entityRenda = persistEntityRenda.getValueObject();
				} else {
					entityRenda = dwfFacade.getDefaultValueObjectInstance("RendaClienteCrediario");
				}
				
				// setInfoRenda edits entityRenda in place, so its return value is not needed; it
				// throws on missing fields before anything is persisted for this row.
				setInfoRenda(entityRenda, rendaRowObj, codigoCliente, codRenda, sbErros);
				
				// The same codRenda test that chose load or default instance now chooses update or
				// create, so persistEntityRenda is used only when it was set.
				if (codRenda != null) {
					persistEntityRenda.setValueObject(entityRenda);
				} else {
					dwfFacade.createEntity("RendaClienteCrediario", entityRenda);
				}
				
			}
			
		}
		
	}
	
	/**
	 * Does nothing on an empty buffer. Otherwise all collected messages, one per line, are
	 * prefixed with Erros: and thrown as an IllegalArgumentException registered under COM_E00774.
	 * Because the buffer is never cleared, any later call with the same buffer also throws.
	 */
	private void validaInfo(StringBuilder sbErros) {
		if (sbErros.length() > 0) {
			
			String errosFinal = "Erros:\n" + sbErros.toString();
			
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00774",
				new IllegalArgumentException(errosFinal));
		}
	}
	
	/**
	 * Returns one page of credit customers joined to their partner record, together with the total
	 * count and the page count. paginacao must carry an ordenacao object and indexPaginaAtual;
	 * qtdPorPagina defaults to 15, and filtroPesquisa is optional. The same filtered query text is
	 * used twice: wrapped with row numbers and an RN range for the page, and wrapped in COUNT(*)
	 * for the total. The paginacao object passed in gains indexUltimaPagina and is echoed back in
	 * the response.
	 */
	public static JsonObject getClientesWithPaginacaoAndPesquisa(JsonObject paginacao, EntityFacade dwf) throws Exception {
		
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		
		NativeSql clientesSql = new NativeSql(jdbc);
		NativeSql countQuerySql = new NativeSql(jdbc);
		ResultSet rsClientes = null;
		ResultSet rsCountQuery = null;
		String sqlOrdenacao = null;
		
		try {
			
			JsonObject ordenacao = paginacao.get("ordenacao").getAsJsonObject();
			
			// Falls back to 15 rows per page when qtdPorPagina is absent or JSON null.
			int pageMaxRows = 
					paginacao.get("qtdPorPagina") != null 
					&& !paginacao.get("qtdPorPagina").isJsonNull() ? paginacao.get("qtdPorPagina").getAsInt() : 15;
			
			// a coluna é concatenada no SQL, então só aceita um identificador simples
			if (ordenacao.get("coluna") != null && !ordenacao.get("coluna").isJsonNull() && 
					ordenacao.get("coluna").getAsString().matches("[A-Za-z_][A-Za-z0-9_.]*") &&
					ordenacao.get("ordem") != null && !ordenacao.get("ordem").isJsonNull()) {
				// An ordem of A gives ASC and any other value gives DESC. The clause starts with
				// ORDER BY, so it fits both inside ROW_NUMBER() OVER(...) and after the inner
				// query.
				sqlOrdenacao = " ORDER BY " + 
						ordenacao.get("coluna").getAsString() + " " + 
						(ordenacao.get("ordem").getAsString().equals("A") ? "ASC " : "DESC ");
			} else {
				// Used when the column fails the identifier check or either ordering key is
				// missing.
				sqlOrdenacao = " ORDER BY NOMEPARC ASC ";
			}
			
			boolean temPesquisa = paginacao.get("filtroPesquisa") != null
					&& !paginacao.get("filtroPesquisa").isJsonNull() 
					&& !paginacao.get("filtroPesquisa").getAsString().isEmpty();
			
			clientesSql.appendSql("SELECT * FROM ( ");
			
			// Oracle numbers rows with ROWNUM over an inner query that is already ordered; other
			// databases number them with ROW_NUMBER(), using the same ORDER BY inside OVER.
			if (jdbc.isOracle()) {
				clientesSql.appendSql("	SELECT ROWNUM RN, T.* FROM ( ");
			} else {
				clientesSql.appendSql("	SELECT ROW_NUMBER() OVER(").appendSql(sqlOrdenacao).appendSql(") RN, T.* FROM ( ");
			}
			
			// Built in countQuerySql first because this text is reused both inside the page query
			// and in the total count.
			countQuerySql.appendSql("SELECT CLI.CODCLIENTE, PAR.NOMEPARC, PAR.CGC_CPF, CLI.LIMCREDITO, CLI.DTCADASTRO FROM TGFCREDCLI CLI INNER JOIN TGFPAR PAR ON PAR.CODPARC = CLI.CODCLIENTE ");
			
			if (temPesquisa) {
				// Lowercased because it is matched against LOWER(PAR.NOMEPARC); trimmed so stray
				// spaces do not break the prefix matches.
				String textoPesquisa = paginacao.get("filtroPesquisa").getAsString().trim().toLowerCase();
				
				Timestamp dataParseada = null;
				
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				
				try {
					// If the text parses as dd/MM/yyyy, a match on the registration date is added
					// as well; otherwise the exception is swallowed and only the text clauses
					// apply.
					dataParseada = new Timestamp(sdf.parse(textoPesquisa).getTime());
				} catch (ParseException pe) {
					// não faz nada
				}
				
				countQuerySql.appendSql("WHERE CLI.CODCLIENTE LIKE concatstr(concatstr(:TEXTOPESQUISA),'%') ")
							 .appendSql(" OR LOWER(PAR.NOMEPARC) LIKE concatstr(concatstr('%', :TEXTOPESQUISA),'%') ")
							 .appendSql(" OR PAR.CGC_CPF LIKE concatstr(concatstr(:TEXTOPESQUISA),'%') ");
				
				if (dataParseada != null) {
					countQuerySql.appendSql(" OR onlydate(CLI.DTCADASTRO) = :DATAPESQUISA ");
					countQuerySql.setNamedParameter("DATAPESQUISA", dataParseada);
					// Parameters are set on both statements because both end up containing the
					// same placeholders.
					clientesSql.setNamedParameter("DATAPESQUISA", dataParseada);
				}
				
				countQuerySql.setNamedParameter("TEXTOPESQUISA", textoPesquisa);
				clientesSql.setNamedParameter("TEXTOPESQUISA", textoPesquisa);
			}
			
			// On Oracle the ORDER BY has to be inside the inner query so that ROWNUM follows it;
			// elsewhere the ordering already lives in OVER().
			if (jdbc.isOracle()) {
				countQuerySql.appendSql(sqlOrdenacao);
			}
			
			// Copies the filtered query text now, before countQuerySql is reset and rewrapped
			// below.
			clientesSql.appendSql(countQuerySql.getSqlBuf().toString());
			
			clientesSql.appendSql("	) T ");
			// Both RN bounds are inclusive and numbered from 1.
			clientesSql.appendSql(") T2 WHERE RN >= :PRIMEIROROWNUM ");
			clientesSql.appendSql(" AND RN <= :ULTIMOROWNUM");
			
			// The page index is required and is checked only after the SQL text has been built; it
			// fails with COM_E00775.
			if (paginacao.get("indexPaginaAtual") == null || paginacao.get("indexPaginaAtual").isJsonNull()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00775",
						new IllegalArgumentException("A página atual deve ser informada!"));
			}
			
			int indexPaginaAtual = paginacao.get("indexPaginaAtual").getAsInt();
			
			// With 15 rows per page, page 3 gives rows 31 to 45. Page 1, 0 or a negative index all
			// fall back to rows 1 to pageMaxRows.
			if (indexPaginaAtual > 1) {
				int primeiroRegistro = ((indexPaginaAtual - 1) * pageMaxRows) + 1;
				
				clientesSql.setNamedParameter("PRIMEIROROWNUM", primeiroRegistro);
				clientesSql.setNamedParameter("ULTIMOROWNUM", pageMaxRows * indexPaginaAtual);
			} else {
				clientesSql.setNamedParameter("PRIMEIROROWNUM", 1);
				clientesSql.setNamedParameter("ULTIMOROWNUM", pageMaxRows);
			}
			
			// The count reuses the filter without any paging; on Oracle this text also carries the
			// ORDER BY.
			String queryInterna = countQuerySql.getSqlBuf().toString();
			
			countQuerySql.resetSqlBuf();
			
			countQuerySql.appendSql("SELECT COUNT(*) FROM (").appendSql(queryInterna).appendSql(") T");
			
			rsClientes = clientesSql.executeQuery();
			
			rsCountQuery = countQuerySql.executeQuery();
			
			// COUNT(*) returns a single row, so one next() reaches the total.
			rsCountQuery.next();
			
			int qtdTotalResultados = rsCountQuery.getInt(1);
			
			// Ceiling of the total over the page size: 31 results at 15 per page give 3 pages, and
			// 0 results give 0.
			int qtdPaginas = (int) Math.ceil(qtdTotalResultados * 1.0 / pageMaxRows * 1.0);
			
			JsonArray rowsArray = new JsonArray();
			
			JsonObject rowObj = null;
			
			while (rsClientes.next()) {
				
				rowObj = new JsonObject();
				
				rowObj.addProperty("CODCLIENTE", rsClientes.getBigDecimal("CODCLIENTE"));
				rowObj.addProperty("NOMEPARC", rsClientes.getString("NOMEPARC"));
				rowObj.addProperty("CGC_CPF", rsClientes.getString("CGC_CPF"));
				rowObj.addProperty("LIMCREDITO", rsClientes.getBigDecimal("LIMCREDITO"));
				// The registration date is sent as Timestamp.toString text, in the form yyyy-mm-dd
				// hh:mm:ss.fffffffff.
				rowObj.addProperty("DATACADASTRO", rsClientes.getTimestamp("DTCADASTRO").toString());
				
				rowsArray.add(rowObj);
				
			}
			
			// Mutates the request object itself, which is then returned as the paginacao section.
			paginacao.addProperty("indexUltimaPagina", qtdPaginas);
			
			JsonObject clientesPaginacao = new JsonObject();
			
			clientesPaginacao.add("rows", rowsArray);
			clientesPaginacao.add("paginacao", paginacao);
			clientesPaginacao.addProperty("totalClientes", qtdTotalResultados);
			
			return clientesPaginacao;
			
		} finally {
			
			// Runs on success and on error: both statements are released and each ResultSet is
			// closed, with close failures only printed.
			if (clientesSql != null) {
				NativeSql.releaseResources(clientesSql);
			}
			if (countQuerySql != null) {
				NativeSql.releaseResources(countQuerySql);
			}
			if (rsClientes != null) {
				try {
					rsClientes.close();
				} catch (SQLException sqe) {
					sqe.printStackTrace();
				}
			}
			
			if (rsCountQuery != null) {
				try {
					rsCountQuery.close();
				} catch (SQLException sqe) {
					sqe.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Loads the partner, the credit customer and all of its incomes for one code, and regroups
	 * them into informacoesPessoais, endereco and emprego sections. Incomes sit under
	 * emprego.rendas.rows and carry the codcliente and codrenda keys that atualizaRendas reads
	 * when a row is edited. Timestamps are sent as their toString text, or as JSON null when
	 * absent.
	 */
	public static JsonObject getCliente(BigDecimal codigoCliente, EntityFacade dwf) throws Exception {
		
		DynamicVO parceiroVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("Parceiro", codigoCliente);
		DynamicVO clienteCrediarioVO = (DynamicVO)dwf.findEntityByPrimaryKeyAsVO("ClienteCrediario", codigoCliente);
		// Incomes are fetched by a filter on CODCLIENTE, so every income of the customer is listed
		// regardless of its codrenda.
		Collection<PersistentLocalEntity> rendasClienteColl = 
				dwf.findByDynamicFilter("RendaClienteCrediario", "this.CODCLIENTE = " + codigoCliente);
		
		JsonObject informacoesPessoaisObj = new JsonObject();
		informacoesPessoaisObj.addProperty("codigoCliente", codigoCliente);
		informacoesPessoaisObj.addProperty("cpf", parceiroVO.asString("CGC_CPF"));
		informacoesPessoaisObj.addProperty("identidade", parceiroVO.asString("IDENTINSCESTAD"));
		informacoesPessoaisObj.addProperty("nomeCliente", parceiroVO.asString("NOMEPARC"));
		informacoesPessoaisObj.addProperty("email", parceiroVO.asString("EMAIL"));
		informacoesPessoaisObj.addProperty("dataNascimento", parceiroVO.asTimestamp("DTNASC") != null ? parceiroVO.asTimestamp("DTNASC").toString() : null);
		informacoesPessoaisObj.addProperty("naturalidade", clienteCrediarioVO.asBigDecimal("NATURALIDADE"));
		informacoesPessoaisObj.addProperty("estadoCivil", clienteCrediarioVO.asBigDecimal("ESTADOCIVIL"));
		informacoesPessoaisObj.addProperty("sexo", parceiroVO.asString("SEXO"));
		informacoesPessoaisObj.addProperty("conjuge", clienteCrediarioVO.asBigDecimal("CONJUGE"));
		informacoesPessoaisObj.addProperty("filiacaoPai", clienteCrediarioVO.asString("FILIACAOPAI"));
		informacoesPessoaisObj.addProperty("filiacaoMae", clienteCrediarioVO.asString("FILIACAOMAE"));
		informacoesPessoaisObj.addProperty("dataCadastro", clienteCrediarioVO.asTimestamp("DTCADASTRO") != null ? clienteCrediarioVO.asTimestamp("DTCADASTRO").toString() : null);
		informacoesPessoaisObj.addProperty("usuarioCadastro", clienteCrediarioVO.asBigDecimal("CODUSUCADASTRO"));
		
		JsonObject enderecoObj = new JsonObject();
		enderecoObj.addProperty("endereco", parceiroVO.asBigDecimal("CODEND"));
		enderecoObj.addProperty("complemento", parceiroVO.asString("COMPLEMENTO"));
		enderecoObj.addProperty("bairro", parceiroVO.asBigDecimal("CODBAI"));
		enderecoObj.addProperty("cep", parceiroVO.asString("CEP"));
		enderecoObj.addProperty("cidade", parceiroVO.asBigDecimal("CODCID"));
		// The state code is not stored on the partner; it is looked up from the city, and it is
		// null when there is no city.
		enderecoObj.addProperty("uf", getCodUfByCodCid(parceiroVO.asBigDecimal("CODCID"), dwf));
		enderecoObj.addProperty("telefone", parceiroVO.asString("TELEFONE"));
		enderecoObj.addProperty("celular", clienteCrediarioVO.asString("CELULAR"));
		enderecoObj.addProperty("moradiaPropria", clienteCrediarioVO.asString("MORADIAPROPRIA"));
		enderecoObj.addProperty("tempoMoradia", clienteCrediarioVO.asBigDecimal("TEMPOMORADIA"));
		
		JsonObject empregoObj = new JsonObject();
		empregoObj.addProperty("tipoEmprego", clienteCrediarioVO.asString("TIPEMPREGO"));
		empregoObj.addProperty("empresa", clienteCrediarioVO.asString("EMPRESAEMPREGO"));
		empregoObj.addProperty("admissao", clienteCrediarioVO.asTimestamp("DTADMISSAO") != null ? clienteCrediarioVO.asTimestamp("DTADMISSAO").toString() : null);
		empregoObj.addProperty("cargo", clienteCrediarioVO.asString("CARGO"));
		empregoObj.addProperty("profissao", clienteCrediarioVO.asString("PROFISSAO"));
		empregoObj.addProperty("grauInstrucao", clienteCrediarioVO.asBigDecimal("GRAUINSTRU"));
		empregoObj.addProperty("score", clienteCrediarioVO.asBigDecimal("SCORE"));
		
		JsonObject enderecoEmpregoObj = new JsonObject();
		enderecoEmpregoObj.addProperty("endereco", clienteCrediarioVO.asBigDecimal("CODENDEMPREGO"));
		enderecoEmpregoObj.addProperty("bairro", clienteCrediarioVO.asBigDecimal("CODBAIEMPREGO"));
		enderecoEmpregoObj.addProperty("cidade", clienteCrediarioVO.asBigDecimal("CODCIDEMPREGO"));
		// Same lookup for the employer city, null when CODCIDEMPREGO is null.
		enderecoEmpregoObj.addProperty("uf", getCodUfByCodCid(clienteCrediarioVO.asBigDecimal("CODCIDEMPREGO"), dwf));
		enderecoEmpregoObj.addProperty("cep", clienteCrediarioVO.asString("CEPEMPREGO"));
		enderecoEmpregoObj.addProperty("telefone", clienteCrediarioVO.asString("TELEMPREGO"));
		empregoObj.add("enderecoEmprego", enderecoEmpregoObj);
		
		JsonObject referenciaEmpregoObj = new JsonObject();
		referenciaEmpregoObj.addProperty("nome", clienteCrediarioVO.asString("NOMEREFEMPREGO"));
		referenciaEmpregoObj.addProperty("telefone", clienteCrediarioVO.asString("TELREFEMPREGO"));
		empregoObj.add("referenciaEmprego", referenciaEmpregoObj);
		
		JsonArray rendasArray = new JsonArray();
		
		for (PersistentLocalEntity rendaEntity : rendasClienteColl) {
			DynamicVO rendaVO = (DynamicVO)rendaEntity.getValueObject();
			JsonObject rendaObj = new JsonObject();
			rendaObj.addProperty("descrenda", rendaVO.asString("DESCRRENDA"));
			rendaObj.addProperty("vlrrenda", rendaVO.asBigDecimal("VLRRENDA"));
			rendaObj.addProperty("tiprenda", rendaVO.asString("TIPRENDA"));
			rendaObj.addProperty("dtcomprovacao", rendaVO.asTimestamp("DTCOMPROVACAO") != null ? rendaVO.asTimestamp("DTCOMPROVACAO").toString() : null);
			rendaObj.addProperty("codcliente", rendaVO.asBigDecimal("CODCLIENTE"));
			rendaObj.addProperty("codrenda", rendaVO.asBigDecimal("CODRENDA"));
			rendasArray.add(rendaObj);
		}
		
		JsonObject rowsObj = new JsonObject();
		
		rowsObj.add("rows", rendasArray);
		
		// Incomes are wrapped as an object with a rows array rather than as a bare array.
		empregoObj.add("rendas", rowsObj);
		
		JsonObject responseObj = new JsonObject();
		responseObj.add("informacoesPessoais", informacoesPessoaisObj);
		responseObj.add("endereco", enderecoObj);
		responseObj.add("emprego", empregoObj);
		
		return responseObj;
		
	}
	
	/**
	 * Follows the city's UnidadeFederativa reference and returns its CODUF. A null city code
	 * returns null without any lookup.
	 */
	private static BigDecimal getCodUfByCodCid(BigDecimal codcid, EntityFacade dwf) throws Exception {
		
		if (codcid != null) {
			return ((DynamicVO)dwf.findEntityByPrimaryKeyAsVO("Cidade", codcid))
							.asDymamicVO("UnidadeFederativa")
							.asBigDecimal("CODUF");
		}
		
		return null;
		
	}
	
	/**
	 * Null or JSON null input returns null. Otherwise the first parse only tests the text against
	 * the UTC pattern with milliseconds and a literal Z. If that fails, the formatter is replaced
	 * by yyyy-MM-dd HH:mm:ss in the America/Sao_Paulo zone, and the second parse produces the
	 * result. Text that matches neither pattern throws an MGEModelException registered as
	 * COM_E00776.
	 */
	private static Timestamp getTimestampFromJson(JsonElement dataElement) throws MGEModelException {
		if (dataElement != null && !dataElement.isJsonNull()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			try {
				// Result discarded: this parse only decides which formatter the real parse below
				// uses.
				sdf.parse(dataElement.getAsString()).getTime();	
			} catch (ParseException pe) {
				// fora do formato UTC, usa o formato local
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
			}
			
			try {
				// Parses with whichever formatter survived, so UTC text keeps its instant and
				// local text is read as Sao Paulo wall time.
				return new Timestamp(sdf.parse(dataElement.getAsString()).getTime());
			} catch (ParseException e) {
				e.printStackTrace();
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00776",
						new MGEModelException("Erro ao parsear data da requisição!"));
			}
		}
		
		return null;
		
	}
	
	/**
	 * Exact negation of isNotNullAndNotJsonNull: absence and JSON null both return true.
	 */
	public static boolean isNullOrJsonNull(JsonElement element) {
		
		if (element == null || element.isJsonNull()) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Guard used before each getAs call, so absent keys and JSON null are both treated as missing.
	 */
	public static boolean isNotNullAndNotJsonNull(JsonElement element) {
		
		if (element != null && !element.isJsonNull()) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * Refuses with COM_E00777 when any Crediario row references the customer. Otherwise it deletes
	 * the customer's incomes and audit rows before the ClienteCrediario record itself, so child
	 * rows go before their parent. The Parceiro record is not removed by this method.
	 */
	public static void removerCliente(BigDecimal codigoCliente, EntityFacade dwf) throws Exception {
		
		Collection<PersistentLocalEntity> crediariosClienteColl = 
				dwf.findByDynamicFilter("Crediario", "this.CODCLIENTE = " + codigoCliente);
		
		// verifica se tem vínculo de um crediário
		if (crediariosClienteColl.size() > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00777",
					new MGEModelException("O cliente possui contratos de crediário vinculados, e não pode ser excluido!"));
		}
		
		Collection<PersistentLocalEntity> rendasClienteColl = 
				dwf.findByDynamicFilter("RendaClienteCrediario", "this.CODCLIENTE = " + codigoCliente);
		
		for (PersistentLocalEntity rendaPersistEntity : rendasClienteColl) {
			rendaPersistEntity.remove();
		}
		
		Collection<PersistentLocalEntity> auditoriasClienteColl = 
				dwf.findByDynamicFilter("AuditoriaCadastroClienteCred", "this.CODCLIENTE = " + codigoCliente);
		
		for (PersistentLocalEntity auditoriaPersistentEntity : auditoriasClienteColl) {
			auditoriaPersistentEntity.remove();
		}
		
		// The credit customer must exist under this code for remove to be reached.
		PersistentLocalEntity clienteCrediarioPersistentEntity = dwf.findEntityByPrimaryKey("ClienteCrediario", codigoCliente);
		clienteCrediarioPersistentEntity.remove();
		
	}
	
	/**
	 * Counts the installments whose due date falls in the current month and year, grouped by the
	 * status from queryCampoStatusParcelas. Only financial rows that belong to a credit sale,
	 * joined by NUNOTA, are counted. The result is an object with abertos, pagos and vencidos; a
	 * status with no rows is filled with 0, and rows whose status is NULL are ignored.
	 */
	public static JsonObject getSituacaoParcelasCrediarioMesRecorrente(JdbcWrapper jdbc) throws Exception {
		
		NativeSql sqlParcelasCrediarioMesRecorrente = new NativeSql(jdbc);
		
		StringBuilder sbParcelasCrediarioMesRecorrente = new StringBuilder();
		sbParcelasCrediarioMesRecorrente.append("SELECT ");
		sbParcelasCrediarioMesRecorrente.append("	STATUSPARCELA, ");
		sbParcelasCrediarioMesRecorrente.append("	COUNT(1) QTDPARCELAS ");
		sbParcelasCrediarioMesRecorrente.append("FROM ");
		sbParcelasCrediarioMesRecorrente.append("	( ");
		sbParcelasCrediarioMesRecorrente.append("		SELECT ");
		sbParcelasCrediarioMesRecorrente.append(queryCampoStatusParcelas());
		sbParcelasCrediarioMesRecorrente.append("		FROM TGFFIN FIN ");
		sbParcelasCrediarioMesRecorrente.append("		INNER JOIN TGFCRED CRED ON CRED.NUNOTA = FIN.NUNOTA ");
		// Oracle uses TO_CHAR and other databases FORMAT; both compare the month and year text of
		// the due date with that of the current time.
		if (jdbc.isOracle()) {
			sbParcelasCrediarioMesRecorrente.append("		WHERE TO_CHAR(FIN.DTVENC, 'MM/yyyy') = TO_CHAR(CURRENT_TIMESTAMP, 'MM/yyyy') ");
		} else {
			sbParcelasCrediarioMesRecorrente.append("		WHERE FORMAT(FIN.DTVENC, 'MM/yyyy') = FORMAT(CURRENT_TIMESTAMP, 'MM/yyyy') ");
		}
		sbParcelasCrediarioMesRecorrente.append("	) T ");
		sbParcelasCrediarioMesRecorrente.append("GROUP BY STATUSPARCELA");
		
		sqlParcelasCrediarioMesRecorrente.appendSql(sbParcelasCrediarioMesRecorrente.toString());
		
		ResultSet sqlParcelasCrediarioMesRecorrenteRs = sqlParcelasCrediarioMesRecorrente.executeQuery();
		
		JsonObject parcelasMesRecorrente = new JsonObject();
		
		while (sqlParcelasCrediarioMesRecorrenteRs.next()) {
			String statusParcela = sqlParcelasCrediarioMesRecorrenteRs.getString("STATUSPARCELA");
			BigDecimal quantidadeParcelas = sqlParcelasCrediarioMesRecorrenteRs.getBigDecimal("QTDPARCELAS");
			
			// Each known status maps to its own key; any other value falls through without effect.
			if ("ABERTO".equals(statusParcela)) {
				parcelasMesRecorrente.addProperty("abertos", quantidadeParcelas != null 
																? quantidadeParcelas 
																: Integer.valueOf(0));
			} else if ("PAGO".equals(statusParcela)) {
				parcelasMesRecorrente.addProperty("pagos", quantidadeParcelas != null 
																? quantidadeParcelas 
																: Integer.valueOf(0));
			} else if ("VENCIDO".equals(statusParcela)) {
				parcelasMesRecorrente.addProperty("vencidos", quantidadeParcelas != null 
																? quantidadeParcelas 
																: Integer.valueOf(0));
			}
		}
		
		// A status with no installments this month produces no row, so the missing keys are added
		// here with 0.
		if (!parcelasMesRecorrente.has("abertos")) {
			parcelasMesRecorrente.addProperty("abertos", Integer.valueOf(0));
		}
		
		if (!parcelasMesRecorrente.has("pagos")) {
			parcelasMesRecorrente.addProperty("pagos", Integer.valueOf(0));
		}
		
		if (!parcelasMesRecorrente.has("vencidos")) {
			parcelasMesRecorrente.addProperty("vencidos", Integer.valueOf(0));
		}
		
		return parcelasMesRecorrente;
		
	}
	
	/**
	 * Returns a select-list fragment that refers to the FIN alias, so the enclosing query must
	 * name the financial table FIN. The order of the WHEN clauses matters: a settlement date makes
	 * the installment PAGO whatever its due date, and unsettled installments are ABERTO when due
	 * now or later and VENCIDO when already past due.
	 */
	public static String queryCampoStatusParcelas() {
		StringBuilder sbCampoStatusParcelas = new StringBuilder();
		sbCampoStatusParcelas.append("(");
		sbCampoStatusParcelas.append("	CASE ");
		sbCampoStatusParcelas.append("		WHEN (FIN.DHBAIXA IS NOT NULL) THEN 'PAGO' ");
		sbCampoStatusParcelas.append("		WHEN (FIN.DTVENC >= CURRENT_TIMESTAMP AND FIN.DHBAIXA IS NULL) THEN 'ABERTO' ");
		sbCampoStatusParcelas.append("		WHEN (FIN.DTVENC < CURRENT_TIMESTAMP AND FIN.DHBAIXA IS NULL) THEN 'VENCIDO' ");
		sbCampoStatusParcelas.append("		ELSE NULL ");
		sbCampoStatusParcelas.append("	END");
		sbCampoStatusParcelas.append(") AS STATUSPARCELA ");
		
		return sbCampoStatusParcelas.toString();
	}
	
	/**
	 * Parses text in the UTC pattern, with the trailing Z taken as a literal so the JVM default
	 * zone is applied. It returns the first ten characters of Date.toLocaleString, whose layout
	 * depends on the default locale.
	 */
	public static String UTCDateToDDMMYYYY(String utcDate) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(utcDate).toLocaleString().substring(0, 10);
	}
	
}
