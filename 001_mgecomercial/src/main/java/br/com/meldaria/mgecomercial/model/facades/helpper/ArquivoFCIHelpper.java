/*
 * Builds and reads the pipe-delimited FCI text files, one line per record, with the record type in
 * the first field. To write a file, the caller sets the contributor fields and the Record5020
 * entries, then calls gerarArquivo, which writes blocks zero, five and nine to a UTF-8 temp file.
 * The count lines in those blocks rely on static counters that earlier record builders set, so the
 * builders must run in that order. To read a return file, processarArquivo checks the 0000 line
 * against the CNPJ already set and takes the record count from the 9900|5020 line. It then parses
 * that many 5020 lines into Record5020 objects through a Tokenizer map from field position to
 * text.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the contributor header data and the product records for one file; the same instance is the
 * source when writing and the destination when reading.
 */
public class ArquivoFCIHelpper
{
	/**
	 * Written into the file name and into the 0000 and 0010 lines, and compared as exact text with
	 * field 1 of a return file's 0000 line.
	 */
	private String CNPJContribuinte;
	private String nomeContribuinte;
	
	private String hashCode;
	private String dtRecepcao;
	private String codeRecepcao;
	private String dtValidacao;
	private String indValidacao;

	private String inscricaoEstadual;
	private String endEstab;
	private String CEP;
	private String municipio;
	private String UF;

	/**
	 * Written in insertion order by gerarBlocoCinco; processarBlocoCinco appends to it, so records
	 * already present stay ahead of parsed ones.
	 */
	private Collection<Record5020> records5020 = new ArrayList<Record5020>();

	private static String SEPARADOR = "|";
	private static String BREAKLINE = "\n";
	private static String TRACO = "_";
	private static String VERSAO_LAYOUT = "1.0";
	/**
	 * Sample text written verbatim after 0001| as the second line of each generated file.
	 */
	private static String CHARSET = "Texto em caracteres UTF-8: (dígrafo BR)'ção',(dígrafo espanhol-enhe)'ñ',(trema)'Ü',(ordinais)'ªº',(ligamento s+z alemão)'ß'.";
	
	/**
	 * Each header line is written once, so these counts of 1 feed both the 0990 total and the 9900
	 * lines.
	 */
	private static int int0000 = 1;
	private static int int0010 = 1;
	private static int int0001 = 1;
	
	// Codificacoes
	private final static String ISO_8859_1 = "ISO-8859-1";
	private final static String UTF_8 = "UTF-8";
	
	// Contagem de linhas
	private static int int0990;
	/**
	 * Static like the counters above, so they are shared by every instance; each getReg method
	 * that sets one must run before getReg9999 reads it.
	 */
	private static int int5020;
	private static int int5990;
	private static int int9990;

	/**
	 * Builds CNPJ_yyyyMMdd_HHmmss.txt from the current clock; Calendar months are zero-based,
	 * hence the +1, and format pads each part, so month 7 gives 07. The year is not padded.
	 */
	public String getFileName()
	{
		StringBuffer nomeArquivo = new StringBuffer();

		Calendar now = Calendar.getInstance();
		nomeArquivo.append(getCNPJContribuinte());
		nomeArquivo.append(TRACO);
		nomeArquivo.append(now.get(Calendar.YEAR));
		nomeArquivo.append(format(now.get(Calendar.MONTH) + 1));
		nomeArquivo.append(format(now.get(Calendar.DAY_OF_MONTH)));
		nomeArquivo.append(TRACO);
		nomeArquivo.append(format(now.get(Calendar.HOUR_OF_DAY)));
		nomeArquivo.append(format(now.get(Calendar.MINUTE)));
		nomeArquivo.append(format(now.get(Calendar.SECOND)));
		nomeArquivo.append(".txt");

		return nomeArquivo.toString();
	}

	/**
	 * Pads only one-character results: 5 gives 05, while 12 stays 12.
	 */
	private static String format(int v)
	{
		String str = String.valueOf(v);
		return str.length() == 1 ?"0".concat(str) : str;
	}

	public File gerarArquivo() throws Exception
	{
		// The temp file gets a generated unique name in the service context's temp folder; this
		// method does not use getFileName.
		File arquivo = File.createTempFile("arquivoRemessaFCI", ".txt", ServiceContext.getCurrent().getTempFolder());

		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(arquivo), UTF_8);
		
		BufferedWriter w = new BufferedWriter(outputStreamWriter);
		
		// Order matters: the 0990 and 5990 counts set while writing blocks zero and five are
		// summed by the 9999 line written last in block nine.
		gerarBlocoZero(w);
		gerarBlocoCinco(w);
		gerarBlocoNove(w);
		
		w.flush();
		w.close();
		
		return arquivo;

	}

	/**
	 * Reads a return file. Block nine must be processed before block five, because the 9900|5020
	 * line sets int5020, which caps how many 5020 lines are read. Each line is re-encoded on read
	 * by formatToISO88591.
	 */
	public void processarArquivo(BufferedReader r) throws Exception
	{
		// All lines are held in memory because each block pass scans the whole list again from the
		// start.
		Collection<String> linhas = new ArrayList<String>();
		String line = null;
		while ((line = r.readLine()) != null)
		{			
			linhas.add(formatToISO88591(line));
		}
				
		// The 0000 check throws before any record is parsed, so a file for another CNPJ adds
		// nothing to records5020.
		processarBlocoZero(linhas);
		processarBlocoNove(linhas);
		processarBlocoCinco(linhas);
	}

	private void processarBlocoZero(Collection<String> linhas) throws Exception
	{
		int qtdRegBlocoZero = 0;
		for (String line : linhas)
		{
			// indexOf == 0 is a starts-with test; the break means only the first 0000 line is
			// validated.
			if (line.indexOf("0000|") == 0)
			{
				valida0000(line);
				qtdRegBlocoZero++;
				break;
			}
		}
		if (qtdRegBlocoZero == 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00865", new Exception(I18nServerSideBundle.getString("naoFoiEncontradoRecord0000", ArquivoFCIHelpper.class)));
	}

	private void valida0000(String line) throws Exception
	{
		// Example: 0000|123|Loja|1.0|X gives keys 0 to 4, with key 1 holding 123.
		ArquivoFCIHelpper.Tokenizer st = new ArquivoFCIHelpper.Tokenizer(line, '|');
		Map<Integer, String> map = st.getTokens();
		if (!StringUtils.getNullAsEmpty(map.get(0)).equals("0000"))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00122", new Exception(I18nServerSideBundle.getString("naoFoiEncontradoRecord0000", ArquivoFCIHelpper.class)));
		// CNPJContribuinte must be set before processing; a CNPJ with punctuation does not equal a
		// digits-only one.
		if (!(StringUtils.getNullAsEmpty(map.get(1)).equals(CNPJContribuinte)))
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00123", new Exception(I18nServerSideBundle.getString("cnpjDiferenteDoarquivo", ArquivoFCIHelpper.class)));
		// Requires a non-empty fifth field at index 4. A 0000 line from getReg0000 has only four
		// fields, so a generated file fed back fails here with COM_E00124.
		if (map.size() > 4 && (!StringUtils.getNullAsEmpty(map.get(4)).equals("")))
		{
		} else
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00124", new Exception(I18nServerSideBundle.getString("arquivoSelectedNaoehArqRetorno", ArquivoFCIHelpper.class)));

	}

	public void addReg5020(Record5020 record)
	{
		records5020.add(record);
	}

	private void processarBlocoCinco(Collection<String> linhas) throws Exception
	{

		int qtMerc = 0;

		for (String line : linhas)
		{
			if (line.indexOf("5020|") == 0)
			{
				Record5020 record = new Record5020();
				// setReg5020 throws on a malformed line, which ends processing; records added
				// before it stay in records5020.
				record.setReg5020(line);
				addReg5020(record);
				qtMerc++;				
			}
			
			// The cap is tested after every line, matched or not. With int5020 = 2 the loop stops
			// right after the second 5020 line; with int5020 = 0 it stops after the first line, so
			// a file starting with 0000 yields no records.
			if (qtMerc >= int5020)
				break;
			
		}
	}

	private void processarBlocoNove(Collection<String> linhas) throws Exception
	{

		for (String line : linhas)
		{
			// Only the first line with this prefix is used; if none exists setReg9900 is never
			// called and int5020 keeps the value an earlier call left, initially 0.
			if (line.indexOf("9900|5020") == 0)
			{
				setReg9900(line);
				break;
			}			
		}
	}

	public void setReg9900(String line) throws Exception
	{

		// Obtem a quantidade de records 5020 informada no record 9900
		ArquivoFCIHelpper.Tokenizer st = new ArquivoFCIHelpper.Tokenizer(line, '|');
		Map<Integer, String> map = st.getTokens();

		// Reset before validation, so the cap is never left at a previous file's count once this
		// runs.
		int5020 = 0;

		if (StringUtils.getNullAsEmpty(map.get(0)).equals("9900") && StringUtils.getNullAsEmpty(map.get(1)).equals("5020"))
		{
			if (isNumber(StringUtils.getNullAsEmpty(map.get(2))))
			{
				// Example: 9900|5020|3 sets int5020 to 3, so at most three 5020 lines are read.
				int5020 = BigDecimalUtil.valueOf(StringUtils.getNullAsEmpty(map.get(2))).intValue();
			} else
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00126", new Exception(I18nServerSideBundle.getString("records9900eh5020NaoValido", ArquivoFCIHelpper.class)));
			}
		} else
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00125", new Exception(I18nServerSideBundle.getString("naoEncontradoRecord9900", ArquivoFCIHelpper.class)));
		}

	}
	
	/**
	 * Only NumberFormatException counts as not a number; any other exception from
	 * BigDecimalUtil.valueOf reaches setReg9900's caller.
	 */
	private Boolean isNumber(String strNumber)
	{
		try
		{
			BigDecimalUtil.valueOf(strNumber);
			return true;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}

	private void gerarBlocoZero(BufferedWriter w) throws Exception
	{
		w.append(formatToUTF8(getReg0000()));
		w.append(formatToUTF8(BREAKLINE));
		// Every line, the 0001 line with the characters of CHARSET too, passes through unchanged.
		w.append(formatToUTF8(getReg0001(), true));
		w.append(formatToUTF8(BREAKLINE));
		w.append(formatToUTF8(getReg0010()));
		w.append(formatToUTF8(BREAKLINE));
		w.append(formatToUTF8(getReg0990()));
		w.append(formatToUTF8(BREAKLINE));
	}
	
	private String formatToUTF8(String str) throws Exception
	{
		return formatToUTF8(str, false);
	}
	
	/**
	 * With false or true, the text is kept as is, so its accented letters reach the UTF-8 writer
	 * of gerarArquivo unchanged.
	 */
	private String formatToUTF8(String str, boolean useFileEncoding) throws Exception
	{		
		return new String(str.getBytes(UTF_8), UTF_8);
	}
	
	/**
	 * The UTF-8 bytes are decoded as ISO-8859-1.
	 */
	private String formatToISO88591(String str) throws Exception
	{				
		// Example: ç becomes the two characters Ã§, because each of its two UTF-8 bytes is read as
		// one Latin-1 character. ASCII text such as record codes and pipes is unchanged, so the
		// prefix tests still match.
		return new String(str.getBytes(UTF_8), ISO_8859_1);
	}

	private void gerarBlocoCinco(BufferedWriter w) throws Exception
	{
		w.append(formatToUTF8(getReg5001()));
		w.append(formatToUTF8(BREAKLINE));
		// Each record's three value fields must be set, because getReg5020 calls doubleValue on
		// every one of them.
		for (Record5020 prodMerc : records5020)
		{
			w.append(formatToUTF8(prodMerc.getReg5020()));
			w.append(formatToUTF8(BREAKLINE));
		}
		w.append(formatToUTF8(getReg5990()));
		w.append(formatToUTF8(BREAKLINE));
	}

	private void gerarBlocoNove(BufferedWriter w) throws Exception
	{
		w.append(formatToUTF8(getReg9001()));
		w.append(formatToUTF8(BREAKLINE));
		w.append(formatToUTF8(getReg9900()));
		w.append(formatToUTF8(BREAKLINE));
		w.append(formatToUTF8(getReg9990()));
		w.append(formatToUTF8(BREAKLINE));
		// No line break follows 9999, so the file ends without a trailing newline.
		w.append(formatToUTF8(getReg9999()));
	}

	/**
	 * Example: CNPJ 123 and name Loja give 0000|123|Loja|1.0 with the default layout version; a
	 * null field is appended as the text null.
	 */
	private String getReg0000()
	{
		StringBuffer result = new StringBuffer();

		result.append("0000");
		result.append(SEPARADOR);
		result.append(getCNPJContribuinte());
		result.append(SEPARADOR);
		result.append(getNomeContribuinte());
		result.append(SEPARADOR);
		result.append(VERSAO_LAYOUT);

		return result.toString();
	}

	private String getReg0001()
	{
		StringBuffer result = new StringBuffer();

		result.append("0001");
		result.append(SEPARADOR);
		result.append(CHARSET);

		return result.toString();
	}

	private String getReg0010()
	{

		StringBuffer result = new StringBuffer();

		result.append("0010");
		result.append(SEPARADOR);
		result.append(getCNPJContribuinte());
		result.append(SEPARADOR);
		result.append(getNomeContribuinte());
		result.append(SEPARADOR);
		result.append(getInscricaoEstadual());
		result.append(SEPARADOR);
		result.append(getEndEstab());
		result.append(SEPARADOR);
		result.append(getCEP());
		result.append(SEPARADOR);
		result.append(getMunicipio());
		result.append(SEPARADOR);
		result.append(getUF());

		return result.toString();
	}

	private String getReg0990()
	{
		StringBuffer result = new StringBuffer();

		// 1 + 1 + 1 + 1 = 4: the 0000, 0001 and 0010 lines plus this 0990 line itself.
		int0990 = int0000 + int0001 + int0010 +1;
		result.append("0990");
		result.append(SEPARADOR);
		result.append(int0990);

		return result.toString();
	}

	public String getReg5001()
	{
		return "5001";
	}

	public String getReg5990()
	{

		StringBuffer result = new StringBuffer();

		// The 5001 and 5990 lines plus one per record, so three records give 5.
		int5990 = 2 + records5020.size();
		result.append("5990");
		result.append(SEPARADOR);
		result.append(int5990);

		return result.toString();
	}

	public String getReg9001()
	{
		// Resets the block-nine count to 1 for the 9001 line, so it must run before getReg9900 and
		// getReg9990.
		int9990 = 1;
		return "9001";
	}

	public String getReg9900()
	{
		StringBuffer result = new StringBuffer();

		// Returns three lines joined by BREAKLINE in one string, which is why the count below
		// grows by 3.
		result.append("9900").append(SEPARADOR).append("0000").append(SEPARADOR).append(int0000).append(BREAKLINE);
		result.append("9900").append(SEPARADOR).append("0010").append(SEPARADOR).append(int0010).append(BREAKLINE);
		result.append("9900").append(SEPARADOR).append("5020").append(SEPARADOR).append(records5020.size());
		int9990 += 3;
		return result.toString();
	}

	public String getReg9990()
	{
		StringBuffer result = new StringBuffer();
		// Counts itself: after 9001 (1) and the three 9900 lines (4) this gives 5; a second call
		// would raise it again.
		int9990++;
		result.append("9990").append(SEPARADOR).append(int9990);

		return result.toString();
	}

	public String getReg9999()
	{
		StringBuffer result = new StringBuffer();
		// Block totals plus the 9999 line itself; with three records, 4 + 5 + 5 + 1 = 15, the
		// number of lines in the file. It relies on getReg0990, getReg5990 and getReg9990 having
		// run first.
		int int9999 = int0990 + int5990 + int9990 + 1;
		result.append("9999").append(SEPARADOR).append(int9999);

		return result.toString();
	}

	public String getCNPJContribuinte()
	{
		return CNPJContribuinte;
	}

	public void setCNPJContribuinte(String cNPJContribuinte)
	{
		CNPJContribuinte = cNPJContribuinte;
	}

	public String getNomeContribuinte()
	{
		return nomeContribuinte;
	}

	public void setNomeContribuinte(String nomeContribuinte)
	{
		this.nomeContribuinte = nomeContribuinte;
	}

	public static String getVersaoLayout()
	{
		return VERSAO_LAYOUT;
	}

	/**
	 * Static, so a change affects the 0000 line of every instance and the text of the 5020 error
	 * message.
	 */
	public static void setVersaoLayout(String versaoLayout)
	{
		VERSAO_LAYOUT = versaoLayout;
	}

	public String getHashCode()
	{
		return hashCode;
	}
	public void setHashCode(String hashCode)
	{
		this.hashCode = hashCode;
	}
	public String getDtRecepcao()
	{
		return dtRecepcao;
	}
	public void setDtRecepcao(String dtRecepcao)
	{
		this.dtRecepcao = dtRecepcao;
	}
	public String getCodeRecepcao()
	{
		return codeRecepcao;
	}
	public void setCodeRecepcao(String codeRecepcao)
	{
		this.codeRecepcao = codeRecepcao;
	}
	public String getDtValidacao()
	{
		return dtValidacao;
	}
	public void setDtValidacao(String dtValidacao)
	{
		this.dtValidacao = dtValidacao;
	}
	public String getIndValidacao()
	{
		return indValidacao;
	}
	public void setIndValidacao(String indValidacao)
	{
		this.indValidacao = indValidacao;
	}
	public String getInscricaoEstadual()
	{
		return inscricaoEstadual;
	}
	public void setInscricaoEstadual(String inscricaoEstadual)
	{
		this.inscricaoEstadual = inscricaoEstadual;
	}
	public String getEndEstab()
	{
		return endEstab;
	}
	public void setEndEstab(String endEstab)
	{
		this.endEstab = endEstab;
	}
	public String getCEP()
	{
		return CEP;
	}
	public void setCEP(String cEP)
	{
		CEP = cEP;
	}
	public String getMunicipio()
	{
		return municipio;
	}
	public void setMunicipio(String municipio)
	{
		this.municipio = municipio;
	}
	public String getUF()
	{
		return UF;
	}
	public void setUF(String uF)
	{
		UF = uF;
	}

	
	public Collection<Record5020> getRecords5020()
	{
		return records5020;
	}
	
	/**
	 * Stores the given collection itself, so later addReg5020 calls and file processing add into
	 * the caller's collection.
	 */
	public void adicionarProdutos(Collection<Record5020> records520)
	{
		this.records5020 = records520;
	}
	
	/**
	 * One product line: filled through setters before writing, or parsed from a return-file line
	 * by setReg5020.
	 */
	public static class Record5020{
		
		private String nomeMercadoria;
		private String codNCM;
		private String codMercadoria;
		private String codGTIN;
		private String unid_Mercadoria;
		private BigDecimal vlrComercializao;
		private BigDecimal vlrParcelaImportorExterior;
		private BigDecimal conteudoImportacao;
		private String codFCI;
		private String inValidacaoFicha;
		
		/**
		 * Accepted unit spellings; setUnidMercadoria matches them ignoring case, and the first
		 * match in this order wins.
		 */
		private static ArrayList<String> listUnd = new ArrayList<String>();
		
		static {
			listUnd.add("A");
			listUnd.add("Ah");
			listUnd.add("ASTM");
			listUnd.add("Bq");
			listUnd.add("C");
			listUnd.add("CCD");
			listUnd.add("cg");
			listUnd.add("cm");
			listUnd.add("cm2");
			listUnd.add("cm3");
			listUnd.add("cN");
			listUnd.add("cSt");
			listUnd.add("DCI");
			listUnd.add("g");
			listUnd.add("Gbit");
			listUnd.add("GHz");
			listUnd.add("h");
			listUnd.add("HP");
			listUnd.add("HRC");
			listUnd.add("Hz");
			listUnd.add("ISO");
			listUnd.add("IV");
			listUnd.add("kbit");
			listUnd.add("kcal");
			listUnd.add("kg");
			listUnd.add("kgf");
			listUnd.add("kHz");
			listUnd.add("kN");
			listUnd.add("kPa");
			listUnd.add("kV");
			listUnd.add("kVA");
			listUnd.add("kvar");
			listUnd.add("kW");
			listUnd.add("l");
			listUnd.add("m");
			listUnd.add("m-");
			listUnd.add("m2");
			listUnd.add("m3");
			listUnd.add("mbar");
			listUnd.add("Mbit");
			listUnd.add("\u0083\u00caCi");
			listUnd.add("mg");
			listUnd.add("MHz");
			listUnd.add("min");
			listUnd.add("mm");
			listUnd.add("mN");
			listUnd.add("MPa");
			listUnd.add("MW");
			listUnd.add("N");
			listUnd.add("n\u00b0");
			listUnd.add("nm");
			listUnd.add("Nm");
			listUnd.add("ns");
			listUnd.add("o-");
			listUnd.add("p-");
			listUnd.add("pH");
			listUnd.add("s");
			listUnd.add("t");
			listUnd.add("UV");
			listUnd.add("V");
			listUnd.add("vol");
			listUnd.add("W");
			listUnd.add("x°");
			listUnd.add("%");
			listUnd.add("pc");
			listUnd.add("unid");
		}
		
		/**
		 * Writes nine fields: type, name, NCM, product code, GTIN, unit and the three values with
		 * two decimals each. The FCI code and validation indicator that setReg5020 reads are not
		 * written.
		 */
		private String getReg5020(){
					
			StringBuffer result = new StringBuffer();
			
			result.append("5020");
			result.append(SEPARADOR);
			result.append(getNomeMercadoria());
			result.append(SEPARADOR);
			result.append(getCodNCM());
			result.append(SEPARADOR);
			result.append(getCodMercadoria());
			result.append(SEPARADOR);
			
			if (!StringUtils.isEmpty(codFCI))
				result.append(getCodGTIN());
			
			result.append(SEPARADOR);
			result.append(getUnid_Mercadoria());
			result.append(SEPARADOR);
			result.append(ArquivoFCIHelpper.StringFormat(getVlrComercializao().doubleValue()));
			result.append(SEPARADOR);
			result.append(ArquivoFCIHelpper.StringFormat(getVlrParcelaImportorExterior().doubleValue()));
			result.append(SEPARADOR);
			result.append(ArquivoFCIHelpper.StringFormat(getConteudoImportacao().doubleValue()));
			
			return result.toString();
		}
		
		/**
		 * Expects at least 11 fields, indices 0 to 10: the nine that getReg5020 writes, then the
		 * FCI code (9) and the validation indicator (10). countChars counts separators, so ten
		 * pipes are needed. A line with ten pipes but an empty last field still fails at index 10,
		 * because Tokenizer drops a trailing empty token.
		 */
		private void setReg5020(String line) throws Exception
		{				
			ArquivoFCIHelpper.Tokenizer st = new ArquivoFCIHelpper.Tokenizer(line, '|');
			Map<Integer, String> map = st.getTokens();
			if (!StringUtils.getNullAsEmpty(map.get(0)).equals("5020") || StringUtils.countChars(line, '|') + 1 < 11)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00127", new Exception(I18nServerSideBundle.getString("records5020DeveConter11Colunas", ArquivoFCIHelpper.class) + ArquivoFCIHelpper.VERSAO_LAYOUT + " " + I18nServerSideBundle.getString("codigoProduto", ArquivoFCIHelpper.class, new Object[]{map.get(3), map.get(1)})));
				
			if (!StringUtils.getNullAsEmpty(map.get(10)).equals("")){			
			} else
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00128", new Exception(I18nServerSideBundle.getString("records5020NaofoiEncontrado", ArquivoFCIHelpper.class, new Object[]{map.get(3), map.get(1)})));
			
			if (!StringUtils.getNullAsEmpty(map.get(9)).equals("")){					
			} else
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00129", new Exception(I18nServerSideBundle.getString("records5020NaoContemCodFCIValido", ArquivoFCIHelpper.class, new Object[]{map.get(3), map.get(1)})));
		
			setNomeMercadoria(StringUtils.getNullAsEmpty(map.get(1)));			
			setCodNCM(StringUtils.getNullAsEmpty(map.get(2)));
			setCodMercadoria(StringUtils.getNullAsEmpty(map.get(3)));			
			setCodGTIN(StringUtils.getNullAsEmpty(map.get(4)));
			// The unit is normalised against listUnd, so an unknown unit is stored as 99.
			setUnidMercadoria(StringUtils.getNullAsEmpty(map.get(5)));
			// Values are parsed with the same ##0.00 pattern that getReg5020 uses to write them.
			setVlrComercializao(ArquivoFCIHelpper.StringFormat2(map.get(6)));
			setVlrParcelaImportadoExterior(ArquivoFCIHelpper.StringFormat2(map.get(7)));							
			setConteudoImportacao(ArquivoFCIHelpper.StringFormat2(map.get(8)));						
			setCodFCI(StringUtils.getNullAsEmpty(map.get(9)));
			setInValidacaoFicha(StringUtils.getNullAsEmpty(map.get(10)));
		}

		public String getNomeMercadoria()
		{
			return nomeMercadoria;
		}

		public void setNomeMercadoria(String nomeMercadoria)
		{
			this.nomeMercadoria = nomeMercadoria;
		}

		public String getCodNCM()
		{
			return codNCM;
		}

		public void setCodNCM(String codNCM)
		{
			this.codNCM = codNCM;
		}

		public String getCodMercadoria()
		{
			return codMercadoria;
		}

		public void setCodMercadoria(String codMercadoria)
		{
			this.codMercadoria = codMercadoria;
		}

		public String getCodGTIN()
		{
			return codGTIN;
		}

		public void setCodGTIN(String codGTIN)
		{
			this.codGTIN = codGTIN;
		}

		public String getUnid_Mercadoria()
		{
			return unid_Mercadoria;
		}

		/**
		 * Example: KG is stored as kg. Because nm comes before Nm in listUnd, both Nm and NM are
		 * stored as nm.
		 */
		public void setUnidMercadoria(String unid)
		{
			int pos = 0;
			boolean encontrouUnidade = false;
			unid_Mercadoria = null;
			
			for (String unidade : listUnd){
				if (unidade.toUpperCase().equals(unid.toUpperCase())){
					encontrouUnidade = true;
					break;
				}
				
				pos++;
			}
			
			if (encontrouUnidade)
				unid_Mercadoria = listUnd.get(pos);
			else
				unid_Mercadoria = "99";
		}

		public BigDecimal getVlrComercializao()
		{
			return vlrComercializao;
		}

		public void setVlrComercializao(BigDecimal vlrComercializao)
		{
			this.vlrComercializao = vlrComercializao;
		}

		public BigDecimal getVlrParcelaImportorExterior()
		{
			return vlrParcelaImportorExterior;
		}

		public void setVlrParcelaImportadoExterior(
				BigDecimal vlrParcelaImportorExterior)
		{
			this.vlrParcelaImportorExterior = vlrParcelaImportorExterior;
		}

		public BigDecimal getConteudoImportacao()
		{
			return conteudoImportacao;
		}

		public void setConteudoImportacao(BigDecimal conteudoImport)
		{
			// Only this value goes through getRounded before being stored; the other two
			// BigDecimal setters store their argument as given.
			conteudoImportacao = BigDecimalUtil.getRounded(conteudoImport, 2);
		}

		public String getCodFCI()
		{
			return codFCI;
		}

		public void setCodFCI(String codFCI)
		{
			this.codFCI = codFCI;
		}

		public String getInValidacaoFicha()
		{
			return inValidacaoFicha;
		}

		public void setInValidacaoFicha(String vlrComercializao)
		{
			this.inValidacaoFicha = vlrComercializao;
		}	
		
	}
	
	/**
	 * Splits on one character into a map from zero-based position to text. Empty fields between
	 * separators are kept as empty strings, but a trailing empty field is dropped: a||b gives
	 * {0=a, 1=, 2=b}, while a|b| gives {0=a, 1=b}. An empty input gives an empty map.
	 */
	static class Tokenizer
	{
		private Map<Integer, String> tokens = new HashMap<Integer, String>();

		Tokenizer(String str, char delim)
		{
			StringBuilder buff = new StringBuilder();
			int key = 0;

			for (int i = 0; i < str.length(); i++)
			{
				char c = str.charAt(i);

				if (c == delim)
				{
					tokens.put(key, buff.toString());
					key++;
					buff.setLength(0);
				} else
				{
					buff.append(c);
				}
			}
			// Only a non-empty last piece is stored, which is why callers check map.size() or read
			// a missing key as empty through getNullAsEmpty.
			if (buff.length() > 0)
				tokens.put(key, buff.toString());
		}

		public Map<Integer, String> getTokens()
		{
			return tokens;
		}

	}
	
	/**
	 * ##0.00 always gives two decimals, at least one integer digit and no grouping: 1234.5 gives
	 * 1234.50. DecimalFormat takes its symbols from the default locale, so the decimal mark
	 * follows the server locale.
	 */
	private static String StringFormat(double value){		
		NumberFormat currencyFormt = new DecimalFormat("##0.00");
		return currencyFormt.format(value);
	}

	
	/**
	 * Uses the same pattern and locale as StringFormat, so a value it wrote reads back; the result
	 * passes through double, so 12.50 becomes BigDecimal 12.5.
	 */
	private static BigDecimal StringFormat2(String value) throws Exception{		
		NumberFormat currencyFormt = new DecimalFormat("##0.00");
		// DecimalFormat.parse throws ParseException when the start of the text is not a number,
		// and that exception propagates out of setReg5020.
		return BigDecimal.valueOf(currencyFormt.parse(value).doubleValue());
	}
	
	
}
