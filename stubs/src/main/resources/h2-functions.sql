-- What H2's Oracle mode lacks of the SQL that the code runs: aliases and functions, applied before schema.sql.
-- Each part adds its own in its own section.

-- base

-- part 1

-- part 2

-- part 3

-- part 4

-- part 5

-- part 6

-- part 7

-- part 8
