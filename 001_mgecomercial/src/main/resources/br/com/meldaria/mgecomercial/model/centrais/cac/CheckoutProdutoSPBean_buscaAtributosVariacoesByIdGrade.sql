-- The grade's dimensions (TIPO L: line, else column) with their variations, in the dimensions' order.
SELECT ATB.TIPO,
       ATB.ABVATB,
       ATB.NOMEATB,
       VCL.ABVVAR,
       VCL.NOMVAR
  FROM TGFGRDATB ATB
       INNER JOIN TGFGRDVCL VCL ON (VCL.IDGRADE = ATB.IDGRADE AND VCL.IDATB = ATB.IDATB)
 WHERE ATB.IDGRADE = :IDGRADE
 ORDER BY ATB.ORDCAMP, ATB.IDATB, VCL.IDVCL
