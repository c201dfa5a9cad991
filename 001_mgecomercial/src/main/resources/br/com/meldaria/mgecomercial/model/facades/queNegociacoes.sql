-- Payment types valid for a note of :VALORNOTA: the current version of each active type with
-- installments whose minimum value the note reaches (read by TipoNegociacaoSPBean.apresentaNegociacoes).
SELECT TPV.CODTIPVENDA,
       TPV.DESCRTIPVENDA,
       TPV.TAXAJURO,
       TPV.NROPARCELAS
  FROM TGFTPV TPV
 WHERE TPV.ATIVO = 'S'
   AND TPV.NROPARCELAS > 0
   AND TPV.DHALTER = (SELECT MAX(T2.DHALTER) FROM TGFTPV T2 WHERE T2.CODTIPVENDA = TPV.CODTIPVENDA)
   AND :VALORNOTA >= COALESCE(TPV.VLRMINIMO, 0)
 ORDER BY TPV.CODTIPVENDA
